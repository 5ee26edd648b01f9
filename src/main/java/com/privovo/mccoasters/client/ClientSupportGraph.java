/*
 * Holds the client's copy of support beams by id and keeps the cached beam meshes and light ramps
 * in step with it. add and remove evict only the touched beam's entries, while replaceAll and
 * clear empty both caches, so renderers rebuild from the current beams.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportGraphView;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side mirror of the support beam graph, keyed by beam id. Changes
 * evict the affected cached meshes and light ramps.
 */
public final class ClientSupportGraph {

	/**
	 * Insertion-ordered, so getAll returns beams in the order they arrived, and a re-added id
	 * keeps its original place.
	 */
	private static final Map<UUID, SupportBeam> BEAMS = new LinkedHashMap<>();

	/** Client graph view used by mesh builders and collision queries. */
	public static final SupportGraphView VIEW = ClientSupportGraph::byId;

	private ClientSupportGraph() {}

	@Nullable
	public static SupportBeam byId(UUID id) { return BEAMS.get(id); }

	/**
	 * Returns a read-only copy, so later graph changes do not alter a set already handed out.
	 */
	public static Set<SupportBeam> getAll() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(BEAMS.values()));
	}

	/**
	 * Empties both caches wholesale, since any number of beams may have changed.
	 */
	public static void replaceAll(Collection<SupportBeam> all) {
		BEAMS.clear();
		SupportMeshStore.clear();
		SupportBeamRenderer.clearLightRamps();
		for (SupportBeam beam : all) {
			BEAMS.put(beam.id(), beam);
		}
	}

	public static void add(SupportBeam beam) {
		BEAMS.put(beam.id(), beam);
		SupportMeshStore.evict(beam.id());
		SupportBeamRenderer.evictBeamLight(beam.id());
	}

	public static void remove(SupportBeam beam) {
		BEAMS.remove(beam.id());
		SupportMeshStore.evict(beam.id());
		SupportBeamRenderer.evictBeamLight(beam.id());
	}

	public static void clear() {
		BEAMS.clear();
		SupportMeshStore.clear();
		SupportBeamRenderer.clearLightRamps();
	}
}
