package com.privovo.mccoasters.block;

import java.util.Locale;

/**
 * What the span after an anchor does to a car. Names are saved, ordinals travel, so the order is
 * fixed. Target speeds are in blocks a second; the maxima are the element sliders' maxima and
 * the defaults their defaults.
 */
public enum AnchorSegmentType {
    NORMAL(0f, 0f),
    LIFT_HILL(12f, 2f),
    LSM_LAUNCH(50f, 20f),
    BRAKE(20f, 2f);

    private final float maxTargetSpeed;
    private final float defaultTargetSpeed;

    AnchorSegmentType(float maxTargetSpeed, float defaultTargetSpeed) {
        this.maxTargetSpeed = maxTargetSpeed;
        this.defaultTargetSpeed = defaultTargetSpeed;
    }

    public float maxTargetSpeed() { return maxTargetSpeed; }

    public float defaultTargetSpeed() { return defaultTargetSpeed; }

    public String translationKey() { return "mccoasters.segment." + name().toLowerCase(Locale.ROOT); }
}
