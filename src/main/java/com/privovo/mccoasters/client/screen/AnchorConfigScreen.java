package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientCoasterLayouts;
import com.privovo.mccoasters.entity.LaunchCurve;
import com.privovo.mccoasters.network.AutoBankLayoutPacket;
import com.privovo.mccoasters.network.ConfigureAnchorPacket;
import com.privovo.mccoasters.network.SetAnchorLabelPacket;
import com.privovo.mccoasters.network.SetAnchorLockedPacket;
import com.privovo.mccoasters.network.SetAnchorOffsetPacket;
import com.privovo.mccoasters.network.SetAnchorOrientationPacket;
import com.privovo.mccoasters.network.SetLayoutCartDesignPacket;
import com.privovo.mccoasters.network.SetLayoutInvertedPacket;
import com.privovo.mccoasters.network.SetLayoutTypePacket;
import com.privovo.mccoasters.network.SetTangentMagnitudePacket;
import com.privovo.mccoasters.network.SmoothLayoutPacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackStyle;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Configuration screen for a Track Anchor block.
 *
 * <p>Four tabs split the dense form: <b>Shape</b> holds the label, orientation,
 * tangent-arm scale, local-offset nudging and the lock / Smooth / Auto-Bank row;
 * <b>Segment</b> holds the segment type, speed controls and reverse/power-follows
 * toggles; <b>Coaster</b> picks the coaster or water ride type; <b>Cart</b> assigns
 * a cart design to this station.
 *
 * <p>Smooth / Auto-Bank and the cart design pick are sent immediately; everything
 * else is sent on Done, and only when it changed.
 */
public class AnchorConfigScreen extends Screen {

    private final BlockPos targetPos;
    private final AnchorSegmentType initialType;
    private final float initialSpeed;
    /** Orientation the anchor started with — the reference for the Euler fields. */
    private final Quaternionf initialOrientation;
    /** Anchor's current label, or empty string if never named. */
    private final String initialLabel;
    /** Tangent-arm scale the screen opened with. */
    private final float initialTangentScale;
    /** Travel direction the anchor started with. */
    private final boolean initialReverse;
    /** Local offset the anchor started with. */
    private final Vector3f initialLocalOffset;
    /** Per-anchor brake-strength override the screen opened with. */
    private final float initialBrakeStrength;
    /** Per-anchor launch-trigger threshold the screen opened with. */
    private final float initialLaunchThreshold;
    /** Per-anchor launch acceleration override the screen opened with. */
    private final float initialLaunchAccel;
    /** Per-anchor launch acceleration curve shape the screen opened with. */
    private final LaunchCurve.Profile initialLaunchProfile;
    /** Section friction multiplier the screen opened with. */
    private final float initialFrictionScale;
    /** Power-follows-behind flag the screen opened with. */
    private final boolean initialPowerFollowsBehind;
    /** Flume-section flag the screen opened with (water coasters only). */
    private final boolean initialFlumeSection;
    /** Locked flag the screen opened with. */
    private final boolean initialLocked;
    /**
     * Only shown on the Segment tab read-out; never sent back.
     */
    private final boolean powered;
    /** Coaster type the layout had when the screen opened. */
    private final CoasterType initialCoasterType;
    /** Inverted (upside-down) flag the screen opened with. */
    private final boolean initialInverted;

    // Mutable user edits — applied on commit.
    private boolean selectedInverted;
    private Checkbox invertedBox;            // null in water mode
    private AnchorSegmentType selectedType;
    private float targetSpeed;
    private float tangentScale;
    private Vector3f localOffset;
    private float brakeStrength;
    private float launchThreshold;
    private float launchAccel;
    private LaunchCurve.Profile launchProfile = LaunchCurve.Profile.CONSTANT;
    private float frictionScale;
    private boolean powerFollowsBehind;
    private boolean flumeSection;
    private boolean workLocked;
    private boolean reverse;

    // Mutable user edits — held between tabs, read on commit and by the tab that renders them.
    private String workLabel;
    private float workBank;
    private float workPitch;
    private float workHeading;

    // A standard coaster is gauge × style; a special overrides both
    // (the constructor parks them at NARROW / SKELETON for a special).
    private TrackGauge selectedGauge;
    private TrackStyle selectedStyle;
    private CoasterType selectedSpecial;   // non-null = use this special
    /** Master toggle: which catalog the Coaster tab shows. */
    private boolean waterMode;
    /** The water ride type carried while water is active. */
    private CoasterType selectedWater;
    /** The cart design this station assigns. */
    private String selectedDesign;
    /**
     * Set once the cart design has been read from the layout cache; see initCartTab.
     */
    private boolean designInit;
    private Button cartDesignButton;

    // ── Tabs ───────────────────────────────────────────────────────────────
    private static final int TAB_SHAPE = 0;
    private static final int TAB_SEGMENT = 1;
    private static final int TAB_COASTER = 2;
    private static final int TAB_CART = 3;

    // ── Shape-tab layout offsets (relative to contentTop) ─────────────────
    // Bank/Pitch/Heading are edit boxes. Local offset uses per-axis columns:
    // a label, then a − button, the live value, and a + button.
    // Keeping the placement constants here lets the label renderer line its text up with
    // the widgets rather than hard-coded pixels.
    private static final int SHAPE_ORI_Y = 30;
    private static final int SHAPE_ORI_SUBLABEL_Y = SHAPE_ORI_Y + 20;   // Bank / Pitch / Heading captions
    private static final int SHAPE_TAN_Y = SHAPE_ORI_SUBLABEL_Y + 24;   // tangent − value + row
    private static final int SHAPE_OFF_HEADER_Y = SHAPE_TAN_Y + 24;     // "Local offset" section header
    private static final int SHAPE_OFF_COL_LABEL_Y = SHAPE_OFF_HEADER_Y + 12;  // Fwd / Up / Right captions
    private static final int SHAPE_OFF_BTN_Y = SHAPE_OFF_COL_LABEL_Y + 10;     // − value + buttons
    private static final int SHAPE_ACTION_Y = SHAPE_OFF_BTN_Y + 28;     // Locked + Smooth + Auto-Bank row

    /**
     * The screen opens on the Segment tab.
     */
    private int activeTab = TAB_SEGMENT;

    private Button[] typeButtons;
    private SpeedSlider slider;
    private BrakeStrengthSlider brakeSlider;
    private LaunchThresholdSlider launchSlider;
    private LaunchAccelSlider launchAccelSlider;
    private Button launchProfileButton;
    private FrictionSlider frictionSlider;
    /** Y of the power read-out line on the segment tab (-1 if none). */
    private int segmentReadoutY = -1;
    private EditBox labelField;
    private EditBox bankField;
    private EditBox pitchField;
    private EditBox headingField;
    private Checkbox reverseBox;
    private Checkbox powerFollowsBox;
    private Checkbox flumeBox;
    private Checkbox lockedBox;
    private Button coasterModeButton;   // master Coaster | Water toggle
    private Button waterModeButton;
    private Dropdown<TrackGauge> gaugeDropdown;
    private Dropdown<StyleChoice> styleDropdown;   // aesthetic styles + specials
    private Dropdown<CoasterType> waterDropdown;
    private List<StyleChoice> styleChoices;

    /** One Coaster-tab style entry: either an aesthetic (theme) or a special. The two sets stay distinct. */
    private record StyleChoice(TrackStyle aesthetic, CoasterType special) {
        boolean isSpecial() {
            return special != null;
        }
    }

    public AnchorConfigScreen(BlockPos targetPos,
                              AnchorSegmentType initialType,
                              float initialSpeed,
                              boolean powered,
                              Quaternionf orientation,
                              String label,
                              float tangentScale,
                              boolean reverse,
                              Vector3f localOffset,
                              float brakeStrength,
                              float launchThreshold,
                              float frictionScale,
                              boolean powerFollowsBehind,
                              boolean locked,
                              CoasterType coasterType,
                              boolean inverted,
                              float launchAccel,
                              boolean flumeSection,
                              LaunchCurve.Profile launchProfile) {
        super(Component.translatable("mccoasters.anchor_config.title"));
        this.targetPos = targetPos.immutable();
        this.initialType = initialType;
        // Clamped to 0..maxTargetSpeed of the starting type; targetSpeed starts from this clamped
        // value, so an out-of-range stored speed alone is not re-sent on Done.
        this.initialSpeed = clampForType(initialType, initialSpeed);
        // Copies, so later changes to the caller's quaternion and vector do not reach this screen.
        this.initialOrientation = new Quaternionf(orientation);
        // A null label is stored as "", so the equals check on Done always has a string.
        this.initialLabel = label == null ? "" : label;
        this.initialTangentScale = tangentScale;
        this.initialReverse = reverse;
        this.initialLocalOffset = new Vector3f(localOffset);
        this.initialBrakeStrength = brakeStrength;
        this.initialLaunchThreshold = launchThreshold;
        this.initialLaunchAccel = launchAccel;
        // A null profile is treated as CONSTANT, both for the starting value and the working one.
        this.initialLaunchProfile = launchProfile == null ? LaunchCurve.Profile.CONSTANT : launchProfile;
        this.initialFrictionScale = frictionScale;
        this.initialPowerFollowsBehind = powerFollowsBehind;
        this.initialFlumeSection = flumeSection;
        this.initialLocked = locked;
        this.powered = powered;
        this.initialCoasterType = coasterType;
        this.initialInverted = inverted;
        this.selectedInverted = inverted;
        this.selectedType = initialType;
        this.targetSpeed = this.initialSpeed;
        this.tangentScale = tangentScale;
        this.localOffset = new Vector3f(localOffset);
        this.brakeStrength = brakeStrength;
        this.launchThreshold = launchThreshold;
        this.launchAccel = launchAccel;
        this.launchProfile = this.initialLaunchProfile;
        this.frictionScale = frictionScale;
        this.powerFollowsBehind = powerFollowsBehind;
        this.flumeSection = flumeSection;
        this.workLocked = locked;
        this.reverse = reverse;
        this.workLabel = this.initialLabel;
        // The Euler fields start from the initial orientation; Done compares the quaternion
        // rebuilt from them against it.
        WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(this.initialOrientation);
        this.workBank = e.bank();
        this.workPitch = e.pitch();
        this.workHeading = e.heading();
        boolean water = coasterType.isWater();
        boolean special = coasterType.isSpecial();
        this.waterMode = water;
        // A non-water layout still carries FLUME as its water pick, so switching to Water mode
        // always has a ride selected.
        this.selectedWater = water ? coasterType : CoasterType.FLUME;
        this.selectedSpecial = (special && !water) ? coasterType : null;
        // A special, water or not, parks gauge and style at NARROW / SKELETON; a water type never
        // becomes selectedSpecial, so leaving Water mode shows the parked gauge × style.
        this.selectedGauge = special ? TrackGauge.NARROW : coasterType.gauge();
        this.selectedStyle = special ? TrackStyle.SKELETON : coasterType.style();
        // Water layouts are never inverted, so a water layout that opened with the inverted flag
        // set counts as changed and Done sends the flag cleared.
        if (water) {
            this.selectedInverted = false;
        }
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int tabsY = this.height / 2 - 110;
        String[] titles = {"mccoasters.anchor_config.tab.shape",
                "mccoasters.anchor_config.tab.segment",
                "mccoasters.anchor_config.tab.coaster",
                "mccoasters.anchor_config.tab.cart"};
        int tabW = 70;
        // Four 70-wide tabs with three 4-pixel gaps span 292, so the strip starts at cx - 146.
        int stripX = cx - (titles.length * tabW + (titles.length - 1) * 4) / 2;
        for (int i = 0; i < titles.length; i++) {
            final int tab = i;
            Component label = Component.translatable(titles[i]);
            Button b = Button.builder(tab == activeTab ? Component.literal("\u25B6 ").append(label) : label,
                    btn -> switchTab(tab)).bounds(stripX + i * (tabW + 4), tabsY, tabW, 20).build();
            // The active tab's button is disabled and carries the ▶ cue, so it cannot trigger a
            // rebuild of itself.
            b.active = (tab != activeTab);
            this.addRenderableWidget(b);
        }
        int contentTop = tabsY + 30;
        switch (activeTab) {
            case TAB_SHAPE -> initShapeTab(cx, contentTop);
            case TAB_CART -> initCartTab(cx, contentTop);
            case TAB_COASTER -> initCoasterTab(cx, contentTop);
            case TAB_SEGMENT -> initSegmentTab(cx, contentTop);
            default -> { }
        }
        // Done and Cancel sit 22 pixels apart; doneRowY moves the pair up on Coaster and Cart.
        int doneY = doneRowY(this.height, activeTab);
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> commitAndClose())
                .bounds(cx - 50, doneY, 100, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cx - 50, doneY + 22, 100, 20).build());
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // A resize re-runs init, so the active tab's widget values are pulled into the work fields first.
        captureActiveTab();
        super.resize(minecraft, width, height);
    }

    // ── Tab: Shape ─────────────────────────────────────────────────────────

    private void initShapeTab(int cx, int contentTop) {
        labelField = new EditBox(this.font, cx - 100, contentTop, 200, 18,
                Component.translatable("mccoasters.anchor_config.label_field"));
        labelField.setMaxLength(64);
        labelField.setValue(workLabel);
        this.addRenderableWidget(labelField);

        int orY = contentTop + SHAPE_ORI_Y;
        int boxW = 50;
        int gap = 8;
        // Three 50-wide boxes with two 8-pixel gaps span 166, so the row starts at cx - 83;
        // renderShapeLabels repeats this to align the captions.
        int rowX = cx - (3 * boxW + 2 * gap) / 2;
        bankField = makeAngleField(rowX, orY, boxW, workBank);
        pitchField = makeAngleField(rowX + (boxW + gap), orY, boxW, workPitch);
        headingField = makeAngleField(rowX + 2 * (boxW + gap), orY, boxW, workHeading);

        // Tangent-arm scale: a step −/+ with the live value centered between the buttons.
        int tanY = contentTop + SHAPE_TAN_Y;
        int btnW = 20;
        int valW = 44;
        int tanRowX = cx - 100;
        this.addRenderableWidget(Button.builder(Component.literal("−"),
                b -> bumpTangentScale(-0.1f)).bounds(tanRowX, tanY, btnW, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("+"),
                b -> bumpTangentScale(0.1f)).bounds(tanRowX + btnW + 4 + valW + 4, tanY, btnW, 20).build());

        // Local offset: three axis columns, each = "−" value "+", spaced apart so each
        // axis reads as its own group.
        int offY = contentTop + SHAPE_OFF_BTN_Y;
        int oBtn = 16;
        int oVal = 28;
        int oCol = oBtn + oVal + oBtn;
        int oGap = 10;
        // Each column is 16 + 28 + 16 = 60 wide; three columns and two 10-pixel gaps span 200, so
        // they start at cx - 100.
        int oStart = cx - (3 * oCol + 2 * oGap) / 2;
        addOffsetColumn(oStart, offY, oBtn, oVal, 'f');
        addOffsetColumn(oStart + (oCol + oGap), offY, oBtn, oVal, 'u');
        addOffsetColumn(oStart + 2 * (oCol + oGap), offY, oBtn, oVal, 'r');

        // Locked toggle + line-wide Smooth / Auto-Bank. Smooth and Auto-Bank are sent
        // immediately rather than waiting for Done.
        int actionY = contentTop + SHAPE_ACTION_Y;
        lockedBox = Checkbox.builder(Component.translatable("mccoasters.anchor_config.locked"), this.font)
                .pos(cx - 100, actionY).selected(workLocked).build();
        this.addRenderableWidget(lockedBox);
        this.addRenderableWidget(Button.builder(Component.translatable("mccoasters.anchor_config.smooth"),
                b -> PacketDistributor.sendToServer(new SmoothLayoutPacket(targetPos))).bounds(cx - 26, actionY, 54, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("mccoasters.anchor_config.autobank"),
                b -> PacketDistributor.sendToServer(new AutoBankLayoutPacket(targetPos))).bounds(cx + 32, actionY, 68, 20).build());
    }

    /** Adds one local-offset column: a "−" button left of the axis value and a "+" button right of it. */
    private void addOffsetColumn(int x, int y, int btnW, int valW, char axis) {
        this.addRenderableWidget(Button.builder(Component.literal("−"),
                b -> bumpLocalOffset(axis, -0.0625f)).bounds(x, y, btnW, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("+"),
                b -> bumpLocalOffset(axis, 0.0625f)).bounds(x + btnW + valW, y, btnW, 20).build());
    }

    // ── Tab: Segment ───────────────────────────────────────────────────────

    private void initSegmentTab(int cx, int contentTop) {
        int rowH = 20;
        AnchorSegmentType[] types = AnchorSegmentType.values();
        int typeBtnW = 80;
        int totalRowW = types.length * typeBtnW + (types.length - 1) * 4;
        int typeRowX = cx - totalRowW / 2;
        typeButtons = new Button[types.length];
        for (int i = 0; i < types.length; i++) {
            final AnchorSegmentType t = types[i];
            typeButtons[i] = Button.builder(typeLabel(t), b -> selectType(t))
                    .bounds(typeRowX + i * (typeBtnW + 4), contentTop, typeBtnW, 20).build();
            this.addRenderableWidget(typeButtons[i]);
        }

        // Normal segments get only the friction slider, plus the flume box on a water coaster.
        boolean typed = selectedType != AnchorSegmentType.NORMAL;   // dispatch on the per-anchor type
        int y = contentTop + rowH;

        // rebuildWidgets re-runs init, so references left from the previous build are cleared
        // first; captureActiveTab and the other null checks rely on a field being null whenever
        // its widget is not on screen.
        slider = null;
        brakeSlider = null;
        launchSlider = null;
        launchAccelSlider = null;
        launchProfileButton = null;
        reverseBox = null;
        powerFollowsBox = null;
        flumeBox = null;
        // The speed slider only applies to typed (non-Normal) segments.
        if (typed) {
            slider = new SpeedSlider(cx - 100, y, 200, 20);
            this.addRenderableWidget(slider);
            y += rowH;
        }
        // Brake-strength slider — brake segments only.
        if (selectedType == AnchorSegmentType.BRAKE) {
            brakeSlider = new BrakeStrengthSlider(cx - 100, y, 200, 20);
            this.addRenderableWidget(brakeSlider);
            y += rowH;
        }
        // LSM launch-path knobs — trigger speed + acceleration + curve shape.
        if (selectedType == AnchorSegmentType.LSM_LAUNCH) {
            launchSlider = new LaunchThresholdSlider(cx - 100, y, 200, 20);
            this.addRenderableWidget(launchSlider);
            y += rowH;
            launchAccelSlider = new LaunchAccelSlider(cx - 100, y, 200, 20);
            this.addRenderableWidget(launchAccelSlider);
            y += rowH;
            launchProfileButton = Button.builder(launchProfileLabel(),
                    b -> {
                        launchProfile = launchProfile.next();
                        b.setMessage(launchProfileLabel());
                    }).bounds(cx - 100, y, 200, 20).build();
            this.addRenderableWidget(launchProfileButton);
            y += rowH;
        }
        // Reverse + power-follows-behind only exist on a typed (non-Normal) segment.
        if (typed) {
            reverseBox = Checkbox.builder(Component.translatable("mccoasters.anchor_config.reverse"), this.font)
                    .pos(cx - 100, y).selected(reverse).build();
            this.addRenderableWidget(reverseBox);
            y += rowH;
        }
        // Section friction — shown on every segment type.
        frictionSlider = new FrictionSlider(cx - 100, y, 200, 20);
        this.addRenderableWidget(frictionSlider);
        y += rowH;
        if (typed) {
            powerFollowsBox = Checkbox.builder(Component.translatable("mccoasters.anchor_config.power_follows_behind"), this.font)
                    .pos(cx - 100, y).selected(powerFollowsBehind).build();
            this.addRenderableWidget(powerFollowsBox);
            y += rowH;
        }
        // Flume choice — water coaster only, and only on NORMAL segments.
        if (!typed && effectiveType() == CoasterType.WATER_COASTER) {
            flumeBox = Checkbox.builder(Component.translatable("mccoasters.anchor_config.flume_section"), this.font)
                    .pos(cx - 100, y).selected(flumeSection).onValueChange((cb, v) -> flumeSection = v).build();
            this.addRenderableWidget(flumeBox);
            y += rowH;
        }

        // Remember where the read-out line goes so renderSegmentLabels stays in sync.
        segmentReadoutY = typed ? y : -1;
    }

    private static int doneRowY(int height, int activeTab) {
        // The Coaster and Cart tabs put Done a bit higher than the other tabs.
        if (activeTab == TAB_COASTER || activeTab == TAB_CART) return height / 2 + 82;
        return height / 2 + 96;
    }

    // ── Tab: Coaster ───────────────────────────────────────────────────────

    /** Gauge options in tab order. */
    private static final TrackGauge[] GAUGES = {TrackGauge.NARROW, TrackGauge.MEDIUM, TrackGauge.WIDE};

    private void initCoasterTab(int cx, int contentTop) {
        int ddH = 20;
        int ddW = 118;
        int ddX = cx - 18;

        gaugeDropdown = null;
        styleDropdown = null;
        waterDropdown = null;
        invertedBox = null;

        // Coaster | Water master toggle — picks which catalog the tab shows. The active
        // mode's button carries the ▶ cue and is disabled.
        int mBtnW = 96, mGap = 4;
        int mRowX = cx - (2 * mBtnW + mGap) / 2;
        coasterModeButton = Button.builder(masterLabel(false), b -> setWaterMode(false))
                .bounds(mRowX, contentTop, mBtnW, 20).build();
        // Each mode button is clickable only while the other mode is active.
        coasterModeButton.active = waterMode;
        waterModeButton = Button.builder(masterLabel(true), b -> setWaterMode(true))
                .bounds(mRowX + mBtnW + mGap, contentTop, mBtnW, 20).build();
        waterModeButton.active = !waterMode;
        this.addRenderableWidget(coasterModeButton);
        this.addRenderableWidget(waterModeButton);

        if (waterMode) {
            waterDropdown = new Dropdown<>(ddX, contentTop + 34, ddW, ddH, List.of(CoasterType.WATER_RIDES),
                    this::waterLabel, () -> selectedWater, this::selectWaterRide);
            this.addRenderableWidget(waterDropdown);
            // In water mode the gauge and style dropdowns and the inverted box stay null, which
            // render and mouseClicked check for.
            return;   // water has no gauge/style to edit
        }

        // One style dropdown mixing the aesthetic styles and the non-water specials.
        styleChoices = new ArrayList<>();
        for (TrackStyle s : TrackStyle.AESTHETIC) styleChoices.add(new StyleChoice(s, null));
        // Water specials are left out here; they are picked from the water dropdown instead.
        for (CoasterType t : CoasterType.SPECIALS) {   // water specials belong to the Water catalog
            if (!t.isWater()) styleChoices.add(new StyleChoice(null, t));
        }

        gaugeDropdown = new Dropdown<>(ddX, contentTop + 30, ddW, ddH, List.of(GAUGES), this::gaugeLabelPlain,
                () -> selectedSpecial != null ? null : selectedGauge,
                g -> { selectedGauge = g; selectedSpecial = null; rebuildWidgets(); });
        this.addRenderableWidget(gaugeDropdown);

        styleDropdown = new Dropdown<>(ddX, contentTop + 54, ddW, ddH, styleChoices, this::styleChoiceLabel,
                this::currentStyleChoice, this::selectStyleChoice);
        this.addRenderableWidget(styleDropdown);

        invertedBox = Checkbox.builder(Component.translatable("mccoasters.anchor_config.inverted_label"), this.font)
                .pos(cx - 100, contentTop + 80).selected(selectedInverted)
                .onValueChange((cb, v) -> selectedInverted = v).build();
        this.addRenderableWidget(invertedBox);

        // Runs after the gauge dropdown exists, so it starts disabled when a special is selected.
        refreshCoasterEnabled();
    }

    /** Master-toggle label: the named mode, with a ▶ cue on the one currently active. */
    private Component masterLabel(boolean waterButton) {
        Component name = Component.translatable(waterButton
                ? "mccoasters.anchor_config.mode_water" : "mccoasters.anchor_config.mode_coaster");
        return (waterButton == waterMode) ? Component.literal("▶ ").append(name) : name;
    }

    /** Switch catalogs and rebuild; only acts when the mode actually changes. */
    private void setWaterMode(boolean water) {
        // A click on the mode already active does nothing, so no rebuild happens.
        if (water == waterMode) return;
        waterMode = water;
        if (water) {
            // Water rides carry no special and are never inverted.
            selectedSpecial = null;
            selectedInverted = false;
        }
        rebuildWidgets();
    }

    // Dropdown label providers; null renders as a dash.
    private Component gaugeLabelPlain(TrackGauge g) {
        if (g == null) return Component.literal("—");
        return Component.translatable("mccoasters.gauge." + gaugeShortName(g));
    }

    private Component styleChoiceLabel(StyleChoice c) {
        if (c == null) return Component.literal("—");
        return Component.translatable(c.isSpecial()
                ? c.special().translationKey() : c.aesthetic().translationKey());
    }

    private net.minecraft.network.chat.Component waterLabel(CoasterType t) {
        return net.minecraft.network.chat.Component.translatable(t.translationKey());
    }

    private void selectWaterRide(CoasterType t) {
        selectedWater = t;
        rebuildWidgets();
    }

    private StyleChoice currentStyleChoice() {
        if (styleChoices == null) return null;
        // A selected special wins over the aesthetic style, which stays set underneath it.
        if (selectedSpecial != null) {
            for (StyleChoice c : styleChoices) if (c.special() == selectedSpecial) return c;
        }
        for (StyleChoice c : styleChoices) if (c.aesthetic() == selectedStyle) return c;
        // Falls back to the first entry when the current style is not among the aesthetic choices.
        return styleChoices.get(0);
    }

    /** Picking an aesthetic keeps the gauge selection; a special ignores gauge. Rebuild
     *  so the gauge dropdown locks/unlocks against the new choice. */
    private void selectStyleChoice(StyleChoice c) {
        if (c.isSpecial()) {
            selectedSpecial = c.special();
        } else {
            selectedStyle = c.aesthetic();
            selectedSpecial = null;
        }
        rebuildWidgets();
    }

    // ── Tab: Cart ──────────────────────────────────────────────────────────

    private void initCartTab(int cx, int contentTop) {
        // The design is read from the client layout cache only the first time the Cart tab is
        // built; later rebuilds, including the one when the cart browser returns here, keep the
        // local pick instead of re-reading the cache.
        if (!designInit) {
            selectedDesign = ClientCoasterLayouts.designOf(targetPos);
            designInit = true;
        }
        int dW = 200;
        // A single picker button opens the cart browser (CartLoadScreen); a pick
        // applies instantly, without waiting for Done.
        cartDesignButton = Button.builder(cartDesignLabel(), btn -> openDesignPicker())
                .bounds(cx - dW / 2, contentTop + 40, dW, 20).build();
        this.addRenderableWidget(cartDesignButton);
    }

    /** Opens the cart browser; on pick, assigns that design to this station
     *  immediately (empty = Default). */
    private void openDesignPicker() {
        // This screen is passed as the browser's parent; a null or empty name is sent as "", the
        // default design.
        minecraft.setScreen(new CartLoadScreen(this, name -> {
            selectedDesign = name;
            PacketDistributor.sendToServer(new SetLayoutCartDesignPacket(targetPos,
                    name != null && !name.isEmpty() ? name : ""));
        }));
    }

    private Component cartDesignLabel() {
        Component prefix = Component.translatable("mccoasters.cart_workstation.assign");
        String suffix = (selectedDesign != null && !selectedDesign.isEmpty())
                ? selectedDesign
                : Component.translatable("mccoasters.cart_workstation.assign_default").getString();
        return Component.literal(prefix.getString() + ": " + suffix);
    }

    private EditBox makeAngleField(int x, int y, int w, float initialDeg) {
        EditBox box = new EditBox(this.font, x, y, w, 18, Component.empty());
        box.setMaxLength(8);
        box.setValue(formatAngle(initialDeg));
        this.addRenderableWidget(box);
        return box;
    }

    // ── Tab navigation ──────────────────────────────────────────────────────

    private void switchTab(int tab) {
        // Widgets are recreated from the work fields on rebuild, so the outgoing tab's edits must
        // be pulled into them before activeTab changes, or they are lost.
        captureActiveTab();
        activeTab = tab;
        rebuildWidgets();
    }

    /** Pulls the active tab's widget values into the work fields so a rebuild (or the
     *  packet dispatch on Done) sees them. Unparseable angles keep the last good value. */
    private void captureActiveTab() {
        if (activeTab == TAB_SHAPE) {
            if (labelField != null) workLabel = labelField.getValue();
            Float b = parseAngle(bankField.getValue());
            Float p = parseAngle(pitchField.getValue());
            Float h = parseAngle(headingField.getValue());
            if (b != null) workBank = b;
            if (p != null) workPitch = p;
            if (h != null) workHeading = h;
            // The locked box has no change callback, so its state reaches workLocked only through
            // this read.
            if (lockedBox != null) workLocked = lockedBox.selected();
        } else if (activeTab == TAB_SEGMENT) {
            // Only the checkboxes need reading here; the sliders write their fields directly in
            // applyValue.
            if (reverseBox != null) reverse = reverseBox.selected();
            if (powerFollowsBox != null) powerFollowsBehind = powerFollowsBox.selected();
        }
    }

    // ── Nudge helpers ──────────────────────────────────────────────────────

    private void bumpTangentScale(float delta) {
        // Kept within 0.2..3.0; for example 2.95 + 0.1 gives 3.0.
        tangentScale = Math.max(0.2f, Math.min(3.0f, tangentScale + delta));
    }

    private void bumpLocalOffset(char axis, float delta) {
        // The step is applied to a copy and only the clamped result is assigned.
        Vector3f v = new Vector3f(localOffset);
        switch (axis) {
            // Forward is stored as negative z; offsetAxisValue negates it back for display.
            case 'f' -> v.z -= delta;
            case 'r' -> v.x += delta;
            case 'u' -> v.y += delta;
        }
        // Clamp so the readout stays within the allowed offset.
        localOffset = TrackAnchorBlockEntity.clampLocalOffset(v, initialOrientation);
    }

    /** Axis value as the player reads it ({@code f} shown as +forward;
     *  {@code localOffset.z} is negative-forward). */
    private float offsetAxisValue(char axis) {
        return switch (axis) {
            case 'f' -> -localOffset.z;
            case 'r' -> localOffset.x;
            case 'u' -> localOffset.y;
            default -> 0f;
        };
    }

    /** Render an offset axis in whole 1/16-block steps, not decimal blocks. */
    private static String formatOffset(float v) {
        // For example 0.1875 shows as "+3", -0.125 as "-2" and 0 as "0".
        int steps = Math.round(v / 0.0625f);
        return (steps > 0 ? "+" : "") + steps;   // minus sign comes from the negative value itself
    }

    private void selectType(AnchorSegmentType t) {
        // A typed segment invalidates any flume choice — auto-drop it.
        if (t != AnchorSegmentType.NORMAL) flumeSection = false;
        // Capture runs before selectedType changes, so the reverse and power-follows checkboxes of
        // the old layout are saved before they are rebuilt.
        captureActiveTab();
        selectedType = t;
        // The speed resets to the new type's default on every type click, including a click on the
        // type already selected, so a speed set with the slider is discarded.
        targetSpeed = t.defaultTargetSpeed();
        rebuildWidgets();   // swap which segment widgets show
    }

    // ── Render ─────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets draw first, so the labels below land on top of them.
        super.render(g, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        int tabsY = this.height / 2 - 110;
        g.drawCenteredString(this.font, this.title, cx, tabsY - 16, 0xFFFFFFFF);

        int contentTop = tabsY + 30;
        switch (activeTab) {
            case TAB_SHAPE -> renderShapeLabels(g, cx, contentTop);
            case TAB_CART -> renderCartLabels(g, cx, contentTop);
            case TAB_COASTER -> renderCoasterLabels(g, cx, contentTop);
            case TAB_SEGMENT -> renderSegmentLabels(g, cx, contentTop);
            default -> { }
        }

        // Open coaster dropdown lists last, so they float above every other widget.
        if (activeTab == TAB_COASTER) {
            if (gaugeDropdown != null) gaugeDropdown.renderOverlay(g, mouseX, mouseY);
            if (styleDropdown != null) styleDropdown.renderOverlay(g, mouseX, mouseY);
            if (waterDropdown != null) waterDropdown.renderOverlay(g, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Open dropdown lists sit above all other widgets — route clicks to them first
        // so the form underneath doesn't receive them.
        if (activeTab == TAB_COASTER) {
            // While a list is open the click goes only to that list and its result is returned, so
            // widgets under the list never see it.
            if (gaugeDropdown != null && gaugeDropdown.isOpen()) return gaugeDropdown.overlayClicked(mouseX, mouseY, button);
            if (styleDropdown != null && styleDropdown.isOpen()) return styleDropdown.overlayClicked(mouseX, mouseY, button);
            if (waterDropdown != null && waterDropdown.isOpen()) return waterDropdown.overlayClicked(mouseX, mouseY, button);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void renderShapeLabels(GuiGraphics g, int cx, int contentTop) {
        g.drawString(this.font, Component.translatable("mccoasters.anchor_config.label_label"),
                cx - 100, contentTop - 10, 0xFFAAAAAA, false);

        g.drawString(this.font, Component.translatable("mccoasters.anchor_config.orientation_label"),
                cx - 100, contentTop + SHAPE_ORI_Y - 10, 0xFFAAAAAA, false);
        int subY = contentTop + SHAPE_ORI_SUBLABEL_Y;
        int boxW = 50, gap = 8;
        int rowX = cx - (3 * boxW + 2 * gap) / 2;
        g.drawString(this.font, Component.literal("Bank"), rowX, subY, 0xFF888888, false);
        g.drawString(this.font, Component.literal("Pitch"), rowX + (boxW + gap), subY, 0xFF888888, false);
        g.drawString(this.font, Component.literal("Heading"), rowX + 2 * (boxW + gap), subY, 0xFF888888, false);

        int tanY = contentTop + SHAPE_TAN_Y;
        int btnW = 20;
        int valW = 44;
        int tanRowX = cx - 100;
        g.drawString(this.font, Component.translatable("mccoasters.anchor_config.tangent_label"),
                cx - 100, tanY - 10, 0xFFAAAAAA, false);
        g.drawCenteredString(this.font, Component.literal(String.format("%.2fx", tangentScale)),
                tanRowX + btnW + 4 + valW / 2, tanY + 6, 0xFFFFFFFF);

        // Local offset: one column per axis — caption above, value between the − and + buttons.
        int oBtn = 16, oVal = 28;
        int oCol = oBtn + oVal + oBtn;
        int oGap = 10;
        int oStart = cx - (3 * oCol + 2 * oGap) / 2;
        g.drawString(this.font, Component.translatable("mccoasters.anchor_config.offset_label"),
                cx - 100, contentTop + SHAPE_OFF_HEADER_Y, 0xFFAAAAAA, false);
        int colLabelY = contentTop + SHAPE_OFF_COL_LABEL_Y;
        // The +6 matches the tangent read-out's offset inside its 20-pixel button row.
        int valueY = contentTop + SHAPE_OFF_BTN_Y + 6;
        drawOffsetColumn(g, oStart, colLabelY, valueY, oBtn, oVal, "Fwd", 'f');
        drawOffsetColumn(g, oStart + (oCol + oGap), colLabelY, valueY, oBtn, oVal, "Up", 'u');
        drawOffsetColumn(g, oStart + 2 * (oCol + oGap), colLabelY, valueY, oBtn, oVal, "Right", 'r');
    }

    private void drawOffsetColumn(GuiGraphics g, int x, int labelY, int valueY, int btnW, int valW, String label, char axis) {
        // Centered at x + 30, the middle of the 60-wide column between the buttons.
        g.drawCenteredString(this.font, Component.literal(label), x + btnW + valW / 2, labelY, 0xFF888888);
        g.drawCenteredString(this.font, Component.literal(formatOffset(offsetAxisValue(axis))),
                x + btnW + valW / 2, valueY, 0xFFFFFFFF);
    }

    private void renderSegmentLabels(GuiGraphics g, int cx, int contentTop) {
        // The power read-out sits on the row the segment tab computed during init
        // (only typed segments have one).
        if (segmentReadoutY < 0) return;
        Component powerLabel = Component.translatable("mccoasters.anchor_config.power_label",
                Component.translatable(powered ? "mccoasters.anchor_config.power_on" : "mccoasters.anchor_config.power_off")
                        .withStyle(powered ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        g.drawCenteredString(this.font, powerLabel, cx, segmentReadoutY, 0xFFFFFFFF);
    }

    private void renderCoasterLabels(GuiGraphics g, int cx, int contentTop) {
        int labelX = cx - 100;
        if (waterMode) {
            g.drawString(this.font, Component.translatable("mccoasters.anchor_config.water_row"),
                    labelX, contentTop + 40, 0xFFAAAAAA, false);
            g.drawString(this.font, Component.translatable("mccoasters.anchor_config.water_hint"),
                    labelX, contentTop + 64, 0xFF777777, false);
            return;
        }
        // Section labels; gauge dims while a special is selected (specials ignore it).
        boolean singleRail = selectedSpecial != null;
        g.drawString(this.font, Component.translatable("mccoasters.anchor_config.gauge_row"),
                labelX, contentTop + 36, singleRail ? 0xFF666666 : 0xFFAAAAAA, false);
        g.drawString(this.font, Component.translatable("mccoasters.anchor_config.style_row"),
                labelX, contentTop + 60, 0xFFAAAAAA, false);
    }

    private void renderCartLabels(GuiGraphics g, int cx, int contentTop) {
        g.drawCenteredString(this.font,
                Component.translatable("mccoasters.anchor_config.cart_design_hint"),
                cx, contentTop + 14, 0xFFAAAAAA);
    }

    // ── Commit + dispatch ──────────────────────────────────────────────────

    private void commitAndClose() {
        // Capture first so edits still sitting in the current tab's widgets count in the
        // comparisons below.
        captureActiveTab();

        // All segment settings travel in one packet, sent when any one of them differs; floats
        // differing by no more than 1e-4 count as unchanged.
        if (selectedType != initialType
                || Math.abs(targetSpeed - initialSpeed) > 1.0e-4f
                || reverse != initialReverse
                || Math.abs(brakeStrength - initialBrakeStrength) > 1.0e-4f
                || Math.abs(launchThreshold - initialLaunchThreshold) > 1.0e-4f
                || Math.abs(launchAccel - initialLaunchAccel) > 1.0e-4f
                || Math.abs(frictionScale - initialFrictionScale) > 1.0e-4f
                || powerFollowsBehind != initialPowerFollowsBehind
                || flumeSection != initialFlumeSection
                || launchProfile != initialLaunchProfile) {
            PacketDistributor.sendToServer(new ConfigureAnchorPacket(
                    targetPos, selectedType, targetSpeed, reverse, brakeStrength, launchThreshold, frictionScale,
                    powerFollowsBehind, launchAccel, flumeSection, launchProfile));
        }

        if (!workLabel.equals(initialLabel)) {
            PacketDistributor.sendToServer(new SetAnchorLabelPacket(targetPos, workLabel));
        }

        // The orientation is rebuilt from the three Euler fields; an entry that never parsed keeps
        // its last good value rather than blanking the angle.
        Quaternionf newOrient = WrenchRotation.quaternionFromEuler(workBank, workPitch, workHeading);
        if (!quaternionApproxEqual(newOrient, initialOrientation)) {
            PacketDistributor.sendToServer(new SetAnchorOrientationPacket(targetPos, newOrient));
        }

        // The tangent arm is sent as a change relative to the scale the screen opened with, not as
        // the new value; for example opening at 1.00 and leaving at 1.30 sends +0.30.
        float scaleDelta = tangentScale - initialTangentScale;
        if (Math.abs(scaleDelta) > 1.0e-4f) {
            PacketDistributor.sendToServer(new SetTangentMagnitudePacket(targetPos, scaleDelta));
        }

        // The packet gets its own copy of the offset vector.
        if (!localOffset.equals(initialLocalOffset, 1.0e-4f)) {
            PacketDistributor.sendToServer(new SetAnchorOffsetPacket(targetPos, new Vector3f(localOffset)));
        }

        // In water mode this is the water ride, otherwise the special or the gauge × style
        // combination.
        CoasterType pickedType = effectiveType();
        if (pickedType != initialCoasterType) {
            PacketDistributor.sendToServer(new SetLayoutTypePacket(targetPos, pickedType));
        }

        // The inverted flag is sent separately from the coaster type — only on change.
        if (selectedInverted != initialInverted) {
            PacketDistributor.sendToServer(new SetLayoutInvertedPacket(targetPos, selectedInverted));
        }

        if (workLocked != initialLocked) {
            PacketDistributor.sendToServer(new SetAnchorLockedPacket(targetPos, workLocked));
        }

        onClose();
    }

    @Override
    public void onClose() {
        // Cancel and Done both end here; Cancel sends nothing more, but Smooth, Auto-Bank and a
        // cart design pick were already sent when clicked.
        Minecraft.getInstance().setScreen(null);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private Component typeLabel(AnchorSegmentType t) {
        Component name = Component.translatable(t.translationKey());
        return t == selectedType
                ? Component.literal("▶ ").append(name)
                : name;
    }

    private Component launchProfileLabel() {
        return Component.translatable("mccoasters.anchor_config.launch_profile",
                Component.translatable(launchProfile.translationKey()));
    }

    private static String gaugeShortName(TrackGauge g) {
        // Any gauge other than MEDIUM or WIDE gets the "narrow" key.
        if (g.equals(TrackGauge.MEDIUM)) return "medium";
        if (g.equals(TrackGauge.WIDE)) return "wide";
        return "narrow";
    }

    /** The {@link CoasterType} the chosen gauge × style — or the chosen special / water ride — yields. */
    private CoasterType effectiveType() {
        if (waterMode) return selectedWater;
        return selectedSpecial != null ? selectedSpecial : CoasterType.of(selectedGauge, selectedStyle);
    }

    /** Gauge applies only to the standard coaster grid; a special ignores it. */
    private void refreshCoasterEnabled() {
        // The gauge dropdown is inactive while a special is selected.
        if (gaugeDropdown != null) gaugeDropdown.active = (selectedSpecial == null);
    }

    private static float clampForType(AnchorSegmentType t, float v) {
        return Math.max(0f, Math.min(t.maxTargetSpeed(), v));
    }

    private static String formatAngle(float deg) {
        // Within 0.005 of a whole number shows as an integer: 45.003 gives "45", 12.5 gives
        // "12.50".
        if (Math.abs(deg - Math.round(deg)) < 0.005f) return String.format("%d", Math.round(deg));
        return String.format("%.2f", deg);
    }

    private static Float parseAngle(String s) {
        // Blank or unparseable text yields null, which captureActiveTab treats as keep the last
        // value.
        if (s == null || s.isBlank()) return null;
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Treats q and -q as the same rotation (-q encodes the identical orientation, and the
     * Euler ↔ quaternion round-trip can land on the other branch), so an orientation the
     * player never touched isn't re-sent on every Done.
     */
    private static boolean quaternionApproxEqual(Quaternionf a, Quaternionf b) {
        final float eps = 1.0e-4f;
        return (Math.abs(a.x - b.x) < eps && Math.abs(a.y - b.y) < eps
                && Math.abs(a.z - b.z) < eps && Math.abs(a.w - b.w) < eps)
                || (Math.abs(a.x + b.x) < eps && Math.abs(a.y + b.y) < eps
                && Math.abs(a.z + b.z) < eps && Math.abs(a.w + b.w) < eps);
    }

    /** Slider that maps 0..1 → 0..{@link AnchorSegmentType#maxTargetSpeed()} for the current type. */
    private final class SpeedSlider extends AbstractSliderButton {
        SpeedSlider(int x, int y, int w, int h) {
            // The starting value 0 is replaced at once by refreshForCurrentType.
            super(x, y, w, h, Component.empty(), 0);
            refreshForCurrentType();
        }

        void refreshForCurrentType() {
            active = (selectedType != AnchorSegmentType.NORMAL);
            float max = selectedType.maxTargetSpeed();
            // A type whose maximum speed is 0 pins the handle at 0 instead of dividing by zero.
            value = max > 0f ? Math.max(0.0, Math.min(1.0, targetSpeed / max)) : 0.0;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            if (selectedType == AnchorSegmentType.NORMAL) {
                setMessage(Component.translatable("mccoasters.anchor_config.target_speed_na"));
            } else {
                setMessage(Component.translatable("mccoasters.anchor_config.target_speed",
                        String.format("%.1f", targetSpeed)));
            }
        }

        @Override
        protected void applyValue() {
            float max = selectedType.maxTargetSpeed();
            // For example value 0.35 with a maximum of 10 gives 3.5.
            targetSpeed = (float) (value * max);
        }
    }

    /** Slider for the brake strength, as a fraction 0..1. */
    private final class BrakeStrengthSlider extends AbstractSliderButton {
        BrakeStrengthSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(), 0);
            refreshForCurrentType();
        }

        void refreshForCurrentType() {
            active = (selectedType != AnchorSegmentType.NORMAL);
            value = Math.max(0.0, Math.min(1.0, brakeStrength));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            if (selectedType == AnchorSegmentType.NORMAL) {
                setMessage(Component.translatable("mccoasters.anchor_config.brake_strength_na"));
            } else {
                setMessage(Component.translatable("mccoasters.anchor_config.brake_strength",
                        String.format("%.0f%%", brakeStrength * 100.0f)));
            }
        }

        @Override
        protected void applyValue() {
            brakeStrength = (float) value;
        }
    }

    /** Slider for the LSM launch trigger speed — 0..20. Active only on LSM_LAUNCH. */
    private final class LaunchThresholdSlider extends AbstractSliderButton {
        LaunchThresholdSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(), 0);
            refreshForCurrentType();
        }

        void refreshForCurrentType() {
            active = (selectedType == AnchorSegmentType.LSM_LAUNCH);
            // The trigger speed maps linearly over 0..20; for example 7.0 puts the handle at 0.35.
            value = Math.max(0.0, Math.min(1.0, launchThreshold / 20.0f));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            if (selectedType != AnchorSegmentType.LSM_LAUNCH) {
                setMessage(Component.translatable("mccoasters.anchor_config.launch_threshold_na"));
            } else {
                setMessage(Component.translatable("mccoasters.anchor_config.launch_threshold",
                        String.format("%.1f", launchThreshold)));
            }
        }

        @Override
        protected void applyValue() {
            launchThreshold = (float) (value * 20.0);
        }
    }

    /** Slider for the LSM acceleration — 0..40, 0 = use the default. LSM-only. */
    private final class LaunchAccelSlider extends AbstractSliderButton {
        LaunchAccelSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(), 0);
            refreshForCurrentType();
        }

        void refreshForCurrentType() {
            active = (selectedType == AnchorSegmentType.LSM_LAUNCH);
            value = Math.max(0.0, Math.min(1.0, launchAccel / 40.0f));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Zero or below means no override, shown as the default label.
            if (launchAccel <= 0f) {
                setMessage(Component.translatable("mccoasters.anchor_config.launch_accel_default"));
            } else {
                setMessage(Component.translatable("mccoasters.anchor_config.launch_accel",
                        String.format("%.1f", launchAccel)));
            }
        }

        @Override
        protected void applyValue() {
            float v = (float) (value * 40.0);
            // For example value 0.01 gives 0.4, which snaps to 0 and shows as the default; value
            // 0.0125 gives exactly 0.5 and stays.
            launchAccel = v < 0.5f ? 0f : v; // snap the bottom to "default"
        }
    }

    /** Section-friction slider — 0..10× multiplier, active on any segment. */
    private final class FrictionSlider extends AbstractSliderButton {
        FrictionSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(), 0);
            refreshForCurrentType();
        }

        void refreshForCurrentType() {
            active = true; // live on every segment type
            value = Math.max(0.0, Math.min(1.0, frictionScale / 10.0f));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.anchor_config.friction_scale",
                    String.format("×%.1f", frictionScale)));
        }

        @Override
        protected void applyValue() {
            // For example value 0.15 gives ×1.5; the multiplier can reach 0.
            frictionScale = (float) (value * 10.0);
        }
    }
}
