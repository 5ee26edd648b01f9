/*
 * Turns placed track anchors into origin-relative Blueprint records and moves them between memory
 * and JSON files in one directory under the game folder. Capture starts from the track graph:
 * captureComponent takes every anchor connected to the origin, and captureChain takes the
 * fewest-hop path found by pathBetween. Both pass an ordered position list and index links to
 * fromAnchors, which reads each anchor's block entity and stores it relative to the first. toJson
 * and fromJson define the file format; exportToFile, importFromFile and importAll wrap them with
 * file access, and importAll feeds every readable file into a BlueprintLibrary. No state is held,
 * and every method is static.
 */
package com.privovo.mccoasters.track.element;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Blueprint capture from placed anchors, plus JSON export/import in the blueprints directory.
 */
public final class BlueprintIO {
    public static final int MAX_ANCHORS = 256;

    private BlueprintIO() {}

    /** Safe file-name token: 1–64 chars of [A-Za-z0-9_-]. */
    public static boolean validName(String s) {
        // The allowed characters include no dot or path separator, so name + ".json" resolves to a
        // single file directly inside dir(); importAll uses this to skip files whose stem does not
        // fit.
        return s != null && s.matches("[A-Za-z0-9_-]{1,64}");
    }

    /**
     * The directory is not created here; exportToFile creates it on demand, while importAll and
     * importFromFile treat a missing directory or file as nothing to load.
     */
    public static Path dir() {
        return FMLPaths.GAMEDIR.get().resolve("mccoasters_blueprints");
    }

    /** Capture the whole connected component containing {@code origin} (origin becomes anchor 0). */
    public static Blueprint captureComponent(ServerLevel level, BlockPos origin, String name) {
        TrackGraph graph = TrackGraph.get(level);
        Set<BlockPos> comp = CoasterLayouts.component(origin, graph.getAll());
        // The origin is placed first so that it becomes anchor 0, the reference frame for every
        // relative pose.
        List<BlockPos> ordered = new ArrayList<>();
        ordered.add(origin);
        // The remaining positions are sorted by packed BlockPos value, so the same component
        // always yields the same anchor order and link indices, whatever the set's iteration
        // order.
        comp.stream()
                .filter(p -> !p.equals(origin))
                .sorted(Comparator.comparingLong(BlockPos::asLong))
                .forEach(ordered::add);
        // internalLinks keeps only connections with both ends inside the component, translated
        // into indices into ordered.
        return fromAnchors(level, origin, ordered, internalLinks(graph, ordered), name);
    }

    /** Capture the shortest connection chain toward {@code end} (start becomes anchor 0). */
    public static Blueprint captureChain(ServerLevel level, BlockPos start, BlockPos end, String name) {
        List<BlockPos> path = pathBetween(TrackGraph.get(level), start, end);
        // Null means start equals end or no path exists; otherwise each consecutive pair becomes a
        // link, so N anchors give N-1 links.
        if (path == null) return null;
        List<int[]> links = new ArrayList<>();
        for (int i = 0; i < path.size() - 1; i++) links.add(new int[] {i, i + 1});
        return fromAnchors(level, start, path, links, name);
    }

    /** Shortest path from {@code start} to {@code end} over the graph, or null if unreachable or identical. */
    public static List<BlockPos> pathBetween(TrackGraph graph, BlockPos start, BlockPos end) {
        if (start.equals(end)) return null;
        // This is a breadth-first search, so the path has the fewest connections rather than the
        // shortest distance. prev serves as both the visited set and the back-pointer map; start
        // maps to itself so it counts as visited.
        Map<BlockPos, BlockPos> prev = new HashMap<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        prev.put(start, start);
        boolean found = false;
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            if (cur.equals(end)) {
                found = true;
                break;
            }
            for (TrackConnection c : graph.findConnectionsAt(cur)) {
                BlockPos nb = c.other(cur);
                if (!prev.containsKey(nb)) {
                    prev.put(nb, cur);
                    queue.add(nb);
                }
            }
        }
        // The loop breaks only when end is dequeued, so an emptied queue means end is unreachable
        // from start.
        if (!found) return null;
        LinkedList<BlockPos> path = new LinkedList<>();
        // The walk goes back from end through prev, prepending each step until it reaches start.
        // For example, with A–B–C and end C, prev holds C→B and B→A, which gives [B, C] and then
        // [A, B, C] once start is added.
        for (BlockPos cur = end; !cur.equals(start); cur = prev.get(cur)) path.addFirst(cur);
        path.addFirst(start);
        return path;
    }

    /**
     * Every connection in the graph is scanned, and each link keeps the connection's own a/b order
     * as [index of a, index of b].
     */
    private static List<int[]> internalLinks(TrackGraph graph, List<BlockPos> ordered) {
        Map<BlockPos, Integer> idx = new HashMap<>();
        for (int i = 0; i < ordered.size(); i++) idx.put(ordered.get(i), i);
        List<int[]> links = new ArrayList<>();
        for (TrackConnection c : graph.getAll()) {
            Integer ia = idx.get(c.a());
            Integer ib = idx.get(c.b());
            if (ia != null && ib != null) links.add(new int[] {ia, ib});
        }
        return links;
    }

    private static Blueprint fromAnchors(
            ServerLevel level, BlockPos origin, List<BlockPos> ordered, List<int[]> links, String name) {
        // If the origin, or any listed position in the loop below, is not an anchor block entity,
        // the result is an empty blueprint rather than a partial one.
        if (!(level.getBlockEntity(origin) instanceof TrackAnchorBlockEntity originBe)) {
            return new Blueprint(name, List.of(), List.of());
        }
        Vector3f o = TrackAnchorBlockEntity.splinePoint(origin, originBe);
        // The conjugate is the inverse of a unit quaternion, so qoInv undoes the origin's
        // rotation; it is copied before mul because JOML's mul overwrites its receiver.
        Quaternionf qoInv = new Quaternionf(originBe.getOrientation()).conjugate();
        List<BlueprintAnchor> anchors = new ArrayList<>();
        for (BlockPos p : ordered) {
            if (!(level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)) {
                return new Blueprint(name, List.of(), List.of());
            }
            Vector3f ap = TrackAnchorBlockEntity.splinePoint(p, be);
            Quaternionf relOrient = new Quaternionf(qoInv).mul(be.getOrientation());
            // relPos = qoInv·(p − o) is the offset from the origin's spline point, expressed in
            // the origin's own axes. The origin itself gets a zero offset, and
            // Blueprint.instantiate drops this anchor 0 when it applies the inverse.
            Vector3f relPos = new Quaternionf(qoInv).transform(new Vector3f(ap).sub(o));
            anchors.add(new BlueprintAnchor(
                    relPos,
                    relOrient,
                    be.getTangentMagnitudeScale(),
                    be.getSegmentType(),
                    be.getTargetSpeed(),
                    be.isReverse()));
        }
        return new Blueprint(name, anchors, links);
    }

    // ---- File I/O (file = name.json, Blueprint.name = filename) ----

    /** Write a blueprint to the blueprints dir; overwrite policy is the caller's. */
    public static void exportToFile(Blueprint bp) throws IOException {
        Path dir = dir();
        // Creating the directories lets the first export succeed. Files.writeString replaces any
        // existing file of the same name, and bp.name() is not checked with validName here.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(bp.name() + ".json"), toJson(bp));
    }

    /** Load one blueprint by name, or null when the file does not exist. */
    public static Blueprint importFromFile(String name) throws IOException {
        // The name passed in, not the JSON's own name field, becomes the blueprint name; malformed
        // content makes fromJson throw.
        Path file = dir().resolve(name + ".json");
        if (!Files.exists(file)) return null;
        return fromJson(Files.readString(file), name);
    }

    /** Import every parseable *.json into the library; invalid names skipped, returns count imported. */
    public static int importAll(BlueprintLibrary lib) {
        Path dir = dir();
        if (!Files.isDirectory(dir)) return 0;
        int count = 0;
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> jsons = files.filter(
                            p -> p.getFileName().toString().endsWith(".json"))
                    .toList();
            for (Path p : jsons) {
                String fn = p.getFileName().toString();
                // The blueprint name is the file stem, so renaming a file renames the blueprint on
                // import.
                String name = fn.substring(0, fn.length() - ".json".length());
                if (!validName(name)) continue;
                try {
                    Blueprint bp = fromJson(Files.readString(p), name);
                    // Files that parse but hold no anchors are neither stored nor counted, and
                    // lib.put replaces any library entry that has the same name.
                    if (!bp.anchors().isEmpty()) {
                        lib.put(bp);
                        count++;
                    }
                } catch (Exception malformed) {
                    // skip this file, keep importing the rest
                }
            }
        } catch (IOException e) {
            // unreadable directory — nothing else to import
        }
        return count;
    }

    // ---- JSON (pretty-printed, hand-editable) ----

    public static String toJson(Blueprint bp) {
        JsonObject root = new JsonObject();
        root.addProperty("name", bp.name());
        JsonArray anchors = new JsonArray();
        for (BlueprintAnchor a : bp.anchors()) {
            JsonObject o = new JsonObject();
            o.add("relPos", floats(a.relPos().x, a.relPos().y, a.relPos().z));
            o.add(
                    "relOrient",
                    floats(a.relOrient().x, a.relOrient().y, a.relOrient().z, a.relOrient().w));
            // The Euler triple is written only for hand reading; fromJson ignores it and rebuilds
            // the orientation from relOrient, so editing it has no effect.
            WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(a.relOrient());
            o.add("euler_bank_pitch_heading", floats(e.bank(), e.pitch(), e.heading()));
            o.addProperty("tangentScale", a.tangentScale());
            // The segment type is stored by enum constant name, and fromJson falls back to NORMAL
            // when it meets an unknown name.
            o.addProperty("segType", a.segType().name());
            o.addProperty("targetSpeed", a.targetSpeed());
            o.addProperty("reverse", a.reverse());
            anchors.add(o);
        }
        root.add("anchors", anchors);
        JsonArray links = new JsonArray();
        for (int[] e : bp.links()) {
            JsonArray pair = new JsonArray();
            pair.add(e[0]);
            pair.add(e[1]);
            links.add(pair);
        }
        root.add("links", links);
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    public static Blueprint fromJson(String json, String name) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<BlueprintAnchor> anchors = new ArrayList<>();
        // Missing anchors, links, relPos or relOrient arrays, or arrays too short for their
        // components, throw; importAll catches this for each file.
        for (JsonElement el : root.getAsJsonArray("anchors")) {
            JsonObject o = el.getAsJsonObject();
            Vector3f relPos = vec3(o.getAsJsonArray("relPos"));
            JsonArray q = o.getAsJsonArray("relOrient");
            // Components are read in x, y, z, w order to match toJson, and the quaternion is used
            // exactly as read.
            Quaternionf relOrient = new Quaternionf(
                    q.get(0).getAsFloat(),
                    q.get(1).getAsFloat(),
                    q.get(2).getAsFloat(),
                    q.get(3).getAsFloat());
            // Optional fields default to tangent scale 1, segment type NORMAL (also used for an
            // unknown name), target speed 0 and reverse false. These are the same values the
            // two-argument AnchorSpec constructor uses.
            float ts = o.has("tangentScale") ? o.get("tangentScale").getAsFloat() : 1f;
            AnchorSegmentType seg = AnchorSegmentType.NORMAL;
            if (o.has("segType")) {
                try {
                    seg = AnchorSegmentType.valueOf(
                            o.get("segType").getAsString());
                } catch (IllegalArgumentException ignored) {
                }
            }
            float spd = o.has("targetSpeed") ? o.get("targetSpeed").getAsFloat() : 0f;
            boolean rev = o.has("reverse") && o.get("reverse").getAsBoolean();
            anchors.add(new BlueprintAnchor(relPos, relOrient, ts, seg, spd, rev));
        }
        List<int[]> links = new ArrayList<>();
        for (JsonElement el : root.getAsJsonArray("links")) {
            JsonArray p = el.getAsJsonArray();
            // Only the first two entries of each link pair are read.
            links.add(new int[] {p.get(0).getAsInt(), p.get(1).getAsInt()});
        }
        return new Blueprint(name, anchors, links);
    }

    private static JsonArray floats(float... vs) {
        JsonArray a = new JsonArray();
        for (float v : vs) a.add(v);
        return a;
    }

    private static Vector3f vec3(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }
}
