/*
 * Round-trips a blueprint through an exported file. FMLPaths is pointed at a fresh temp folder,
 * the blueprint is exported, and importAll loads it into a new level's BlueprintLibrary. The
 * loaded blueprint must match field by field.
 */
package com.privovo.mccoasters.track.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privovo.mccoasters.Samples;
import com.privovo.mccoasters.block.AnchorSegmentType;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlueprintIOTest {

    @Test
    void blueprintSurvivesExportToAJsonFileAndImport(@TempDir Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        // The second anchor sets every field away from the first's defaults (offset, rotation,
        // scale 1.25, BRAKE, 6 and true), so a field dropped on export or import would show.
        Blueprint bp = new Blueprint("camel", List.of(
                new BlueprintAnchor(new Vector3f(), new Quaternionf(), 1f, AnchorSegmentType.NORMAL, 0f, false),
                new BlueprintAnchor(new Vector3f(0.5f, 3, -7), new Quaternionf().rotationX(0.25f), 1.25f,
                        AnchorSegmentType.BRAKE, 6f, true)),
                List.of(new int[] {0, 1}));
        BlueprintIO.exportToFile(bp);

        BlueprintLibrary library = BlueprintLibrary.get(new MinecraftServer().overworld());
        assertEquals(1, BlueprintIO.importAll(library));
        // Samples.deepEquals is used because the links are int arrays, and a record's equals
        // compares arrays by identity.
        assertTrue(Samples.deepEquals(bp, library.get("camel")), String.valueOf(library.get("camel")));
    }
}
