package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.WoodType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;

/**
 * Client-side mirror of all current track connections, with per-connection
 * colour and wood-tier overrides. Call {@link #replaceAll} on a full resync and
 * {@link #clear} to drop everything.
 */
public final class ClientTrackGraph {

    /**
     * Every key in these collections is stored as canonical(), so every lookup must canonicalise
     * first. The linked set keeps insertion order for iteration.
     */
    private static final Set<TrackConnection> CONNECTIONS = new LinkedHashSet<>();
    /** Per-connection dye colour override. Default: {@link DyeColor#GRAY}. */
    private static final Map<TrackConnection, DyeColor> CONNECTION_COLORS = new HashMap<>();
    /** Per-connection wood-tier override. Default: {@link WoodType#OAK}. */
    private static final Map<TrackConnection, WoodType> CONNECTION_WOODS = new HashMap<>();

    private ClientTrackGraph() {}

    /**
     * Returns a read-only live view, not a snapshot, so it reflects later adds and removes.
     */
    public static Set<TrackConnection> getAll() {
        return Collections.unmodifiableSet(CONNECTIONS);
    }

    /**
     * Incoming connections are canonicalised here, so the caller's form does not matter.
     */
    public static void replaceAll(Collection<TrackConnection> all) {
        // Full clear on resync, including the derived spline, mesh and renderer caches.
        CONNECTIONS.clear();
        CONNECTION_COLORS.clear();
        CONNECTION_WOODS.clear();
        SplineCacheStore.clear();
        TrackMeshStore.clear();
        SplineRibbonRenderer.clearLightRamps();
        SplineRibbonRenderer.clearFoamChains();
        for (TrackConnection c : all) {
            CONNECTIONS.add(c.canonical());
        }
    }

    /** Replace every connection's colour from a map. */
    public static void replaceAllColors(Map<TrackConnection, DyeColor> colors) {
        // Does not check that each connection is registered and does not evict any mesh.
        CONNECTION_COLORS.clear();
        for (var e : colors.entrySet()) {
            CONNECTION_COLORS.put(e.getKey().canonical(), e.getValue());
        }
    }

    /** Replace the per-connection wood-tier override map. */
    public static void replaceAllWoods(Map<TrackConnection, WoodType> woods) {
        CONNECTION_WOODS.clear();
        for (var e : woods.entrySet()) {
            CONNECTION_WOODS.put(e.getKey().canonical(), e.getValue());
        }
    }

    /**
     * No colour means the default GRAY, which is never stored.
     */
    public static void add(TrackConnection c) {
        add(c, null);
    }

    public static void add(TrackConnection c, DyeColor color) {
        TrackConnection canonical = c.canonical();
        CONNECTIONS.add(canonical);
        // GRAY is the default and is left out, so the map holds only real overrides.
        if (color != null && color != DyeColor.GRAY) {
            CONNECTION_COLORS.put(canonical, color);
        }
        // Drop only neighbour-of-c cache entries (endpoint shared with c).
        evictNeighbours(canonical);
    }

    /**
     * Evicting neighbours after the removal means c is not revisited there; its own mesh is
     * evicted directly above.
     */
    public static void remove(TrackConnection c) {
        TrackConnection canonical = c.canonical();
        CONNECTIONS.remove(canonical);
        CONNECTION_COLORS.remove(canonical);
        CONNECTION_WOODS.remove(canonical);
        SplineCacheStore.evict(canonical);
        TrackMeshStore.evict(canonical);
        evictNeighbours(canonical);
        // Release the renderer's per-connection caches.
        SplineRibbonRenderer.evictCaches(canonical);
    }

    /** Evict every mesh-cache entry attached to one of {@code c}'s endpoints. */
    private static void evictNeighbours(TrackConnection c) {
        // Linear scan over all connections. In add, c is already in the set, so its own mesh is
        // evicted too.
        for (TrackConnection other : CONNECTIONS) {
            if (other.a().equals(c.a()) || other.a().equals(c.b())
                    || other.b().equals(c.a()) || other.b().equals(c.b())) {
                TrackMeshStore.evict(other);
            }
        }
    }

    /**
     * Same reset as replaceAll, with nothing added back.
     */
    public static void clear() {
        CONNECTIONS.clear();
        CONNECTION_COLORS.clear();
        CONNECTION_WOODS.clear();
        SplineCacheStore.clear();
        TrackMeshStore.clear();
        SplineRibbonRenderer.clearLightRamps();
        SplineRibbonRenderer.clearFoamChains();
    }

    /** @return the dye colour for a connection; defaults to {@link DyeColor#GRAY}. */
    public static DyeColor getColor(TrackConnection c) {
        DyeColor color = CONNECTION_COLORS.get(c.canonical());
        return color == null ? DyeColor.GRAY : color;
    }

    /** Set or reset the dye colour for a connection. No-op if the connection is not registered. */
    public static void setColor(TrackConnection c, DyeColor color) {
        TrackConnection canonical = c.canonical();
        if (!CONNECTIONS.contains(canonical)) return;
        // Null and GRAY both reset to the default by removing the override.
        if (color == null || color == DyeColor.GRAY) {
            CONNECTION_COLORS.remove(canonical);
        } else {
            CONNECTION_COLORS.put(canonical, color);
        }
        // Evict just this connection's mesh so it is rebuilt with the new colour.
        TrackMeshStore.evict(canonical);
    }

    /** @return the per-connection wood-tier override; defaults to {@link WoodType#OAK}. */
    public static WoodType getWood(TrackConnection c) {
        WoodType wood = CONNECTION_WOODS.get(c.canonical());
        return wood == null ? WoodType.OAK : wood;
    }

    /** Set or reset the per-connection wood-tier override. No-op if the connection is not registered. */
    public static void setWood(TrackConnection c, WoodType wood) {
        TrackConnection canonical = c.canonical();
        if (!CONNECTIONS.contains(canonical)) return;
        if (wood == null || wood == WoodType.OAK) {
            CONNECTION_WOODS.remove(canonical);
        } else {
            CONNECTION_WOODS.put(canonical, wood);
        }
    }

    public static boolean contains(TrackConnection c) {
        return CONNECTIONS.contains(c.canonical());
    }

    /** Every connection that touches {@code anchor}, in iteration order. */
    public static List<TrackConnection> findConnectionsAt(BlockPos anchor) {
        // Sized for two hits; the list grows if more connections share the anchor.
        List<TrackConnection> hits = new ArrayList<>(2);
        for (TrackConnection c : CONNECTIONS) {
            if (c.a().equals(anchor) || c.b().equals(anchor)) {
                hits.add(c);
            }
        }
        return hits;
    }
}
