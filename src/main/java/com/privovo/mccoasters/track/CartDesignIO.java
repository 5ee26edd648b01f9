/*
 * Converts cart designs to and from a JSON text form, and moves them between a folder in the game
 * directory and a level's CartDesigns library. toJson flattens a design into size and orientation
 * fields, a hex palette, voxel run pairs from CartDesign.rlePack, seats, origin, and padding and
 * bearings when they are set. fromJson reverses this and fills defaults for absent optional keys.
 * exportToFile writes one design through toJson. importAll reads each .json file back through
 * fromJson and hands valid results to CartDesigns.put, so the filename, not the stored "name" key,
 * names each imported design.
 */
package com.privovo.mccoasters.track;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privovo.mccoasters.entity.CartDesign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Portable, human-readable cart-design files. A design is written as JSON with its voxels stored
 * as run-length {@code [run, value]} pairs. Files live in a dedicated
 * {@code mccoasters_cart_designs} folder in the game directory, so they can be copied freely
 * between saves.
 */
public final class CartDesignIO {
    private CartDesignIO() {}

    /** A file-safe design name (what an exported file may be called). */
    public static boolean validName(String s) {
        // Accepts 1 to 64 letters, digits, underscores or hyphens, so an accepted name has no dot
        // or path separator and names a file directly inside the folder; "my design" or "" fails.
        return s != null && s.matches("[A-Za-z0-9_-]{1,64}");
    }

    /** The {@code mccoasters_cart_designs} folder inside the game directory. */
    public static Path dir() {
        return FMLPaths.GAMEDIR.get().resolve("mccoasters_cart_designs");
    }

    /** Write one design as {@code dir/<name>.json}, creating the folder. */
    public static void exportToFile(CartDesign d) throws IOException {
        Path dir = dir();
        Files.createDirectories(dir);
        // Files.writeString with no options creates or truncates, so exporting the same name again
        // replaces the earlier file.
        Files.writeString(dir.resolve(d.name() + ".json"), toJson(d));
    }

    /** Import every {@code *.json} in {@link #dir()} into the library, name = filename. Returns the
     * number imported (an existing design with the same name is replaced). A missing folder imports nothing. */
    public static int importAll(CartDesigns lib) {
        Path dir = dir();
        // A missing folder returns 0 rather than letting Files.list throw.
        if (!Files.isDirectory(dir)) return 0;
        int count = 0;
        try (Stream<Path> files = Files.list(dir)) {
            // The listing is collected to a list inside the try-with-resources, so the directory
            // stream is closed when the try block ends.
            List<Path> jsons = files.filter(p -> p.getFileName().toString().endsWith(".json")).toList();
            for (Path p : jsons) {
                String fn = p.getFileName().toString();
                // Strips the extension, e.g. "coaster_a.json" becomes "coaster_a"; names failing
                // validName are skipped.
                String name = fn.substring(0, fn.length() - ".json".length());
                if (!validName(name)) continue;
                try {
                    CartDesign d = fromJson(Files.readString(p), name);
                    // The count also includes designs that replaced an existing entry of the same
                    // name, since put returns true for any valid design.
                    if (d.valid() && lib.put(d)) count++;
                } catch (Exception ignored) {
                    // skip malformed / invalid-colour files
                }
            }
        } catch (IOException ignored) {
        }
        // An IOException while listing ends the import and returns the files counted before it.
        return count;
    }

    public static String toJson(CartDesign d) {
        JsonObject root = new JsonObject();
        root.addProperty("name", d.name());
        root.addProperty("sizeX", d.sizeX());
        root.addProperty("sizeY", d.sizeY());
        root.addProperty("sizeZ", d.sizeZ());
        root.addProperty("forward", d.forward());
        JsonArray palette = new JsonArray();
        // Each colour becomes "#" plus eight uppercase hex digits, alpha first, e.g. 0xFF00FF00
        // gives "#FF00FF00".
        for (int argb : d.palette()) palette.add(String.format("#%08X", argb));
        root.add("palette", palette);
        JsonArray runs = new JsonArray();
        byte[] packed = CartDesign.rlePack(d.voxels());
        // Walks the packed bytes as (run, value) pairs; the & 0xFF writes each byte as 0 to 255
        // instead of a negative number. An odd trailing byte would be dropped.
        for (int i = 0; i + 1 < packed.length; i += 2) {
            JsonArray run = new JsonArray();
            run.add(packed[i] & 0xFF);
            run.add(packed[i + 1] & 0xFF);
            runs.add(run);
        }
        root.add("voxelRuns", runs);
        JsonArray seats = new JsonArray();
        for (CartDesign.Seat s : d.seats()) {
            JsonObject o = new JsonObject();
            o.addProperty("x", s.x());
            o.addProperty("y", s.y());
            o.addProperty("z", s.z());
            o.addProperty("facing", s.facing());
            seats.add(o);
        }
        root.add("seats", seats);
        root.addProperty("originX", d.originX());
        root.addProperty("originY", d.originY());
        root.addProperty("originZ", d.originZ());
        // Only emit the padding when any side is non-zero.
        boolean anyPad = false;
        for (int p : d.boxPad()) if (p != 0) {
            anyPad = true;
            break;
        }
        // Padding and a zero linkPad are left out; fromJson reads absent keys as zeros, so the
        // values survive the round trip.
        if (anyPad) {
            JsonArray pad = new JsonArray();
            for (int p : d.boxPad()) pad.add(p);
            root.add("boxPad", pad);
        }
        if (d.linkPad() != 0) root.addProperty("linkPad", d.linkPad());
        if (!d.bearings().isEmpty()) {
            JsonArray bl = new JsonArray();
            for (CartDesign.Bearing b : d.bearings()) {
                JsonObject o = new JsonObject();
                o.addProperty("x", b.x());
                o.addProperty("y", b.y());
                o.addProperty("z", b.z());
                o.addProperty("diameter", b.diameter());
                o.addProperty("flipped", b.flipped());
                o.addProperty("axis", b.axis().name());
                bl.add(o);
            }
            root.add("bearings", bl);
        }
        // Pretty printing keeps the file readable and editable by hand.
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    public static CartDesign fromJson(String json, String name) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        int sx = root.get("sizeX").getAsInt();
        int sy = root.get("sizeY").getAsInt();
        int sz = root.get("sizeZ").getAsInt();
        // Masked to 0 to 3, so a value of 5 reads as 1; absent means 0.
        int forward = root.has("forward") ? (root.get("forward").getAsInt() & 3) : 0;
        JsonArray pal = root.getAsJsonArray("palette");
        int[] palette = new int[pal.size()];
        // Parsed as a long because values with the top bit set exceed the int range. The cast
        // keeps the low 32 bits, e.g. "#FF00FF00" gives 4278255360 and then -16711936.
        for (int i = 0; i < pal.size(); i++)
            palette[i] = (int) Long.parseLong(pal.get(i).getAsString().replace("#", ""), 16);
        java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
        for (JsonElement el : root.getAsJsonArray("voxelRuns")) {
            JsonArray run = el.getAsJsonArray();
            // ByteArrayOutputStream.write keeps only the low 8 bits, so a value above 255 wraps.
            packed.write(run.get(0).getAsInt());
            packed.write(run.get(1).getAsInt());
        }
        // The expected voxel count is sx*sy*sz, clamped to 0 when a size is negative.
        byte[] voxels = CartDesign.rleUnpack(packed.toByteArray(), Math.max(0, sx * sy * sz));
        List<CartDesign.Seat> seats = new ArrayList<>();
        if (root.has("seats")) {
            for (JsonElement el : root.getAsJsonArray("seats")) {
                JsonObject o = el.getAsJsonObject();
                seats.add(new CartDesign.Seat(o.get("x").getAsInt(), o.get("y").getAsInt(),
                        o.get("z").getAsInt(), o.get("facing").getAsInt() & 3));
            }
        }
        // Missing origin fields default to the centre of the X and Z extent and the floor on Y,
        // e.g. sizeX 4 gives 2.0.
        float ox = root.has("originX") ? root.get("originX").getAsFloat() : sx * 0.5f;
        float oy = root.has("originY") ? root.get("originY").getAsFloat() : 0f;
        float oz = root.has("originZ") ? root.get("originZ").getAsFloat() : sz * 0.5f;
        int[] boxPad = new int[6];
        if (root.has("boxPad")) {
            JsonArray pad = root.getAsJsonArray("boxPad");
            // Only the first six entries are read; a shorter array leaves the remaining sides at
            // 0.
            for (int i = 0; i < 6 && i < pad.size(); i++) boxPad[i] = pad.get(i).getAsInt();
        }
        int linkPad = root.has("linkPad") ? root.get("linkPad").getAsInt() : 0;
        List<CartDesign.Bearing> bearings = new ArrayList<>();
        if (root.has("bearings")) {
            for (JsonElement el : root.getAsJsonArray("bearings")) bearings.add(bearingFrom(el.getAsJsonObject()));
        } else if (root.has("bearing")) {
            // Back-compat: a file with a single bearing object.
            bearings.add(bearingFrom(root.getAsJsonObject("bearing")));
        }
        // The file carries no coaster type or flag, so imports always get CoasterType.DEFAULT and
        // false.
        return new CartDesign(name, sx, sy, sz, palette, voxels, seats, forward, ox, oy, oz,
                CoasterType.DEFAULT, false, boxPad, linkPad, bearings);
    }

    /**
     * "diameter" wins over "radius", which maps to 2r+1, e.g. radius 3 gives 7; with neither key
     * the diameter is 1. A missing "flipped" reads false, and a missing axis falls back to Y.
     */
    private static CartDesign.Bearing bearingFrom(JsonObject obj) {
        // Accept both the new "diameter" and the old "radius" (radius r → diameter 2r+1).
        int dia = obj.has("diameter") ? obj.get("diameter").getAsInt()
                : obj.has("radius") ? 2 * obj.get("radius").getAsInt() + 1 : 1;
        return new CartDesign.Bearing(obj.get("x").getAsInt(), obj.get("y").getAsInt(), obj.get("z").getAsInt(),
                dia, obj.has("flipped") && obj.get("flipped").getAsBoolean(),
                CartDesign.Axis.byName(obj.has("axis") ? obj.get("axis").getAsString() : null, CartDesign.Axis.Y));
    }
}
