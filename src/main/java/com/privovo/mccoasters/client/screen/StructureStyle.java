package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Style axis of the Structure Config: cycles through the aesthetic styles while
 * the current <em>gauge</em> is kept, then through the selectable specials, then
 * back to the first style at narrow gauge. A recycled button calls {@link #next}
 * to advance and {@link #label} to redraw.
 */
public final class StructureStyle {
    private StructureStyle() {}

    /** The next {@code CoasterType} on the style cycle from {@code current}, keeping its gauge. */
    public static CoasterType next(CoasterType current) {
        TrackStyle[] aesth = TrackStyle.AESTHETIC;
        // The specials that can be picked here.
        List<CoasterType> specials = new ArrayList<>();
        // The list is rebuilt on each call and filtered by structureSelectable, so unselectable
        // specials are skipped.
        for (CoasterType t : CoasterType.SPECIALS) if (t.structureSelectable()) specials.add(t);
        if (!current.isSpecial()) {
            TrackStyle s = current.style();
            for (int i = 0; i < aesth.length; i++) {
                if (aesth[i] == s) {
                    if (i + 1 < aesth.length) return current.withStyle(aesth[i + 1]);
                    // Past the last aesthetic style → step into the specials, else wrap.
                    return specials.isEmpty() ? current.withStyle(aesth[0]) : specials.get(0);
                }
            }
            // A style outside AESTHETIC restarts at SKELETON.
            return current.withStyle(TrackStyle.SKELETON);
        }
        // Cycle among the selectable specials, then wrap back to the first style at narrow gauge.
        int idx = specials.indexOf(current);
        if (idx >= 0 && idx + 1 < specials.size()) return specials.get(idx + 1);
        // Reached from the last selectable special or from a special not in the list. The gauge
        // resets to narrow because specials carry none. AESTHETIC needs at least one entry.
        return CoasterType.of(TrackGauge.NARROW, aesth[0]);
    }

    /** Current style for the button face ("Style: Skeleton"). */
    public static Component label(CoasterType type) {
        return Component.translatable("mccoasters.structure_config.style_label",
                Component.translatable(type.style().translationKey()));
    }
}
