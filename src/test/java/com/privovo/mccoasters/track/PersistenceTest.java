/*
 * Checks that every kind of saved track data comes back the same after the level's data storage is
 * saved and unloaded. The test fills each graph, machine, layout stamp and library with values
 * away from their defaults and snapshots them through state(). It then saves, unloads and
 * snapshots again, and compares the two snapshots part by part with Samples.deepEquals. A final
 * check on the support list guards against both snapshots being empty.
 */
package com.privovo.mccoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privovo.mccoasters.Samples;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.track.element.Blueprint;
import com.privovo.mccoasters.track.element.BlueprintLibrary;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.Test;

class PersistenceTest {

    /** What the level's saved data holds, read through the mod's own accessors. */
    private static List<Object> state(ServerLevel level, TrackConnection conn) {
        TrackGraph tracks = TrackGraph.get(level);
        CoasterLayouts layouts = CoasterLayouts.get(level);
        return List.of(List.copyOf(tracks.getAll()), tracks.getColor(conn), tracks.getWood(conn),
                List.copyOf(SupportGraph.get(level).getAll()), List.copyOf(SwitchGraph.get(level).getAll()),
                List.copyOf(DropTrackGraph.get(level).getAll()), List.copyOf(TiltTrackGraph.get(level).getAll()),
                List.copyOf(TurntableTrackGraph.get(level).getAll()), List.copyOf(SlideTrackGraph.get(level).getAll()),
                layouts.snapshot(), layouts.designSnapshot(), layouts.invertedSnapshot(),
                List.copyOf(CartDesigns.get(level).all()), List.copyOf(BlueprintLibrary.get(level).all()));
    }

    @Test
    void graphsAndLayoutsSurviveSaveAndLoad() {
        // A fresh server and overworld, so nothing saved by another test is in its data storage.
        ServerLevel level = new MinecraftServer().overworld();
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(9, 66, 4);
        TrackConnection conn = TrackGraph.get(level).add(a, b, DyeColor.RED);
        // values()[1] and [2] pick wood types by position, so this test needs the enum to have at
        // least three.
        TrackGraph.get(level).setWood(conn, WoodType.values()[1]);
        // The beam runs from the block three below a, facing up, to conn's spline at parameter
        // 0.5, which covers both kinds of endpoint.
        SupportGraph.get(level).add(new SupportEndpoint.BlockEndpoint(a.below(3), Direction.UP),
                new SupportEndpoint.SplineEndpoint(conn, 0.5f), BeamThickness.THICK, DyeColor.BLUE,
                BeamMaterial.WOODEN, WoodType.values()[2], 15f);
        SwitchGraph.get(level).add((SwitchRecord) Samples.of(SwitchRecord.class));
        // Machines as their config screens leave them (settings in range), settled in their second state.
        DropTrackRecord drop = ((DropTrackRecord) Samples.of(DropTrackRecord.class))
                .withConfig(4f, 0.5f, 12f, LaunchDir.values()[1], true, 0.75f);
        DropTrackGraph.get(level).add(drop);
        // The tick numbers 40 to 43 differ per machine, so a state or time lost on load changes
        // its part.
        DropTrackGraph.get(level).setState(drop.id(), DockState.UP, 40L);
        TiltTrackRecord tilt = ((TiltTrackRecord) Samples.of(TiltTrackRecord.class)).withConfig(30f, 0.5f, 2f, 3f, true);
        TiltTrackGraph.get(level).add(tilt);
        TiltTrackGraph.get(level).setState(tilt.id(), TiltState.TILTED, 41L);
        TurntableTrackRecord turn = ((TurntableTrackRecord) Samples.of(TurntableTrackRecord.class))
                .withConfig(45f, 0.5f, 2f, 3f, true, false, true, false);
        TurntableTrackGraph.get(level).add(turn);
        TurntableTrackGraph.get(level).setState(turn.id(), TurntableState.ROTATED, 42L);
        SlideTrackRecord slide = ((SlideTrackRecord) Samples.of(SlideTrackRecord.class)).withConfig(2f, 0.5f, 3f, 4f, true, false);
        SlideTrackGraph.get(level).add(slide);
        SlideTrackGraph.get(level).setState(slide.id(), SlideTrackState.SLID, 43L);
        CoasterLayouts.get(level).stampComponent(Set.of(a, b), CoasterType.values()[3]);
        CoasterLayouts.get(level).stampDesign(Set.of(a, b), "red_cart");
        // Only b is stamped inverted, so the inverted snapshot must keep which anchor it was.
        CoasterLayouts.get(level).stampInverted(Set.of(b), true);
        CartDesigns.get(level).put(CartDesign.empty("red_cart"));
        BlueprintLibrary.get(level).put((Blueprint) Samples.of(Blueprint.class));
        List<Object> before = state(level, conn);

        level.getDataStorage().save();
        // After unloadAll the second state() has to read the graphs back from what was saved, not
        // from the objects already in memory.
        level.getDataStorage().unloadAll();

        List<Object> after = state(level, conn);
        for (int i = 0; i < before.size(); i++) {
            // The message gives the part's index in state() and both values, so a failure names
            // the data that changed.
            assertTrue(Samples.deepEquals(before.get(i), after.get(i)), "part " + i + ": " + before.get(i) + " -> " + after.get(i));
        }
        // Index 3 is the support list; exactly one beam after loading shows the comparison did not
        // pass on two empty lists.
        assertEquals(1, ((List<?>) after.get(3)).size());
    }
}
