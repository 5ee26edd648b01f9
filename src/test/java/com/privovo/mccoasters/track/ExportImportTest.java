/*
 * Round-trips a cart design through a file. FMLPaths is pointed at a fresh JUnit temp folder
 * before the export. importAll then reads that folder into a new level's CartDesigns, and the
 * design read back must equal the one written.
 */
package com.privovo.mccoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privovo.mccoasters.entity.CartDesign;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportImportTest {

    @Test
    void cartDesignSurvivesExportToAJsonFileAndImport(@TempDir Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        CartDesign design = new CartDesign("red_cart", 2, 1, 2, new int[] {0xFFFF0000, 0xFF00FF00},
                new byte[] {1, 0, 2, 1}, List.of(new CartDesign.Seat(0, 0, 1, 2)), 1);
        CartDesignIO.exportToFile(design);

        CartDesigns library = CartDesigns.get(new MinecraftServer().overworld());
        // The temp folder is new for each test, so the one design exported here is the only file
        // importAll can find.
        assertEquals(1, CartDesignIO.importAll(library));
        assertEquals(design, library.get("red_cart"));
    }
}
