// Stand-in for the host class net.neoforged.fml.loading.FMLPaths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders. */
public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    /** Points the game folder at dir (the host does this at start). */
    public static void loadAbsolutePaths(Path dir) { GAMEDIR.path = dir.toAbsolutePath(); }

    public Path get() { return path; }
}
