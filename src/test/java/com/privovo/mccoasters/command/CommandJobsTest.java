/*
 * Runs /coaster commands as the player and compares the lines each one sends back, either plain
 * text or translation keys with their arguments. The first test builds one layout of three anchors
 * and then goes through info, lint, list, switch, blueprint, cartdesign and goto in a fixed order.
 * Later steps depend on earlier ones: the switch needs the links, import needs the exported file,
 * and assign needs the stored design. The second test checks the refusal line for a missed anchor,
 * for unknown names and for a switch over anchors with no links.
 */
package com.privovo.mccoasters.command;

import static com.privovo.mccoasters.Anchors.*;
import static com.privovo.mccoasters.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientCartDesigns;
import com.privovo.mccoasters.client.ClientSwitchGraph;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.SwitchGraph;
import com.privovo.mccoasters.track.SwitchRoute;
import com.privovo.mccoasters.track.element.BlueprintIO;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The operator's /coaster commands, typed by the player. */
class CommandJobsTest {

    /** Holds the wrench (anchors show to tool holders only) and looks at {@code pos} from 3 blocks east. */
    private static void lookAt(BlockPos pos) {
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        near(pos);
    }

    @Test
    void theCoasterCommandsInspectAndManageTheLayouts() {
        // The two links give a two connections and each end one, so info reports Connections 2 and
        // lint lists b and back as the layout's two OPEN_END anchors.
        BlockPos a = anchor(new BlockPos(100, 64, 0)), b = anchor(new BlockPos(100, 64, -6));
        BlockPos back = anchor(new BlockPos(100, 64, 6));
        link(a, b);
        link(back, a);
        ((TrackAnchorBlockEntity) level().getBlockEntity(a)).setLabel("Gate");
        lookAt(a);
        // Bank and Heading print as -0.0°, so the expected text keeps the sign of a negative zero.
        assertEquals(List.of("Anchor at (100, 64, 0)  \"Gate\"", "  Bank -0.0°  Pitch 0.0°  Heading -0.0°",
                "  Type NORMAL @ 10.0 m/s  Power off", "  Tangent scale 1.00x  Connections 2"), command("/coaster info"));
        assertEquals(List.of("mccoasters.command.lint_header(2)", "  (100, 64, -6): OPEN_END", "  (100, 64, 6): OPEN_END"),
                command("/coaster lint"));
        assertEquals(List.of("  \"Gate\" → (100, 64, 0)"), command("/coaster list"));

        assertEquals(List.of("No switches in this level."), command("/coaster switch list"));
        // Entry a, exit A b and exit B back are all linked to a here. The second test shows the
        // same command refused over anchors with no links.
        assertTrue(command("/coaster switch create 100 64 0 100 64 -6 100 64 6").get(0).startsWith("Created switch "));
        // The client's switch graph already holds the new switch once the command returns.
        assertEquals(1, ClientSwitchGraph.getAll().size());
        assertEquals(List.of("Threw 1 switch(es) to route B."), command("/coaster switch throw B"));
        assertEquals(SwitchRoute.B, SwitchGraph.get(level()).getAll().iterator().next().active());
        assertEquals(2, command("/coaster switch list").size());

        assertEquals(List.of("mccoasters.blueprint.captured(gate, 3)"), command("/coaster blueprint capture gate"));
        assertEquals(List.of("mccoasters.blueprint.exported(mccoasters_blueprints/gate.json)"),
                command("/coaster blueprint export gate"));
        assertTrue(Files.exists(BlueprintIO.dir().resolve("gate.json")));
        assertEquals(List.of("mccoasters.blueprint.deleted(gate)"), command("/coaster blueprint delete gate"));
        // An empty list between delete and import shows that import reads the design back from the
        // exported file and not from the level.
        assertEquals(List.of("mccoasters.blueprint.list_empty"), command("/coaster blueprint list"));
        assertEquals(List.of("mccoasters.blueprint.imported(gate)"), command("/coaster blueprint import gate"));
        assertEquals(List.of("mccoasters.blueprint.list(gate)"), command("/coaster blueprint list"));

        assertTrue(command("/coaster cartdesign put boxcar").get(0).startsWith("Stored test cart design \"boxcar\""));
        assertNotNull(ClientCartDesigns.get("boxcar"));
        // The layout is found from the looked-at anchor a, and all three of its anchors are
        // counted. designOf(b) then confirms that an anchor other than a gets the design too.
        assertEquals(List.of("Assigned \"boxcar\" to this layout (3 anchors)."), command("/coaster cartdesign assign boxcar"));
        assertEquals("boxcar", CoasterLayouts.get(level()).designOf(b));
        assertEquals(List.of("Cart-design library: boxcar", "  This layout: \"boxcar\""), command("/coaster cartdesign list"));
        command("/coaster cartdesign clear");
        assertNull(CoasterLayouts.get(level()).designOf(b));

        assertEquals(List.of("mccoasters.command.goto_done(gate)"), command("/coaster goto gate"));
        // goto leaves the player centred on anchor a's block column, two blocks above it.
        assertEquals(new Vec3(100.5, 66, 0.5), player().position());
    }

    @Test
    void theCommandsRefuseAMissedAnchorUnknownNamesAndMissingTrack() {
        BlockPos a = anchor(new BlockPos(200, 64, 0));
        near(a);
        hold(ItemStack.EMPTY);                               // no tool in hand: the anchor cannot be looked at
        assertEquals(List.of("mccoasters.command.not_looking_at_anchor"), command("/coaster info"));
        assertEquals(List.of("mccoasters.command.goto_not_found(nowhere)"), command("/coaster goto nowhere"));
        // A quoted name with a space is refused before anything is captured.
        assertEquals(List.of("mccoasters.blueprint.bad_name"), command("/coaster blueprint capture \"no good\""));
        assertEquals(List.of("mccoasters.blueprint.not_found(ghost)"), command("/coaster blueprint export ghost"));
        assertEquals(List.of("mccoasters.blueprint.not_found(ghost)"), command("/coaster blueprint delete ghost"));
        // A missing name on import reports the path it looked for under the blueprint directory.
        assertEquals(List.of("mccoasters.blueprint.file_missing(mccoasters_blueprints/ghost.json)"),
                command("/coaster blueprint import ghost"));
        lookAt(a);
        assertEquals(List.of("No design named \"ghost\" — /coaster cartdesign put it first."),
                command("/coaster cartdesign assign ghost"));
        // Only a is an anchor at this spot, so neither connection the switch needs exists.
        assertEquals(List.of("Both ENTRY->EXIT_A and ENTRY->EXIT_B connections must already exist (link them first)."),
                command("/coaster switch create 200 64 0 200 64 -6 200 64 6"));
    }
}
