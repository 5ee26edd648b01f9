/*
 * Draws coaster track for every client-known connection in two world render stages: after cutout
 * blocks it draws rails and ties from cached meshes, and after translucent blocks it draws lift
 * chains, brakes, wooden decks, weirs, water surfaces and foam, and spawns launch jet particles.
 * Each frame it skips connections suppressed by the switch, drop, tilt, turntable and slide
 * graphs, builds a ConnectionGeom for the rest, and culls by frustum and fog distance.
 * Per-connection light ramps and foam chains are cached in static maps keyed by canonical
 * connection, and callers must evict them when a connection changes. The water helpers inspect the
 * neighbouring connections at shared anchors to decide pools, weirs, foam boosts and upstream feed
 * chains.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.LightRamp;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.math.WaterFlowTime;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGeometry;
import com.privovo.mccoasters.track.TrackStyle;
import com.privovo.mccoasters.track.WoodType;
import com.privovo.mccoasters.wrench.WrenchRotation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static-only renderer; all state lives in static caches and a jet tick counter, so it is shared
 * by every call on the render thread.
 */
public final class SplineRibbonRenderer {

    /**
     * Sample count shared by the mesh build, the frame cache and the AABB scan, which uses
     * SAMPLES_FULL + 1 = 33 points so both ends are included.
     */
    private static final int SAMPLES_FULL = 32;
    /**
     * Squared distance (96 blocks) from the camera to a connection's box centre inside which ties
     * are drawn; compared against the squared distance so no square root is needed.
     */
    private static final double TIE_CUTOFF_DIST_SQR = 96.0 * 96.0;

    // Per-connection vertex light sampled along the arc.
    // Spread clamp softens sharp light changes along the track.
    private static final int LIGHT_RAMP_MAX_SAMPLES = 33;
    /**
     * One light sample per metre of arc; sectionFlowTime reuses this as its height-sample spacing.
     */
    private static final float LIGHT_RAMP_TILE_M = 1.0f;
    /**
     * Passed to LightRamp.clampSpread to limit how far neighbouring samples may differ.
     */
    private static final int LIGHT_RAMP_MAX_SPREAD = 5;
    // Light ramp refreshes every 5-9 ticks, staggered per connection.
    private static final int LIGHT_RAMP_REFRESH_TICKS = 5;
    /** Clamped light samples and their ramp, valid until {@code nextTick}. */
    private record LightRampEntry(long nextTick, int[] samples, LightRamp ramp) {}
    /**
     * Plain HashMap keyed by canonical connection; entries stay until evictCaches or
     * clearLightRamps removes them, even for connections that are no longer drawn.
     */
    private static final Map<TrackConnection, LightRampEntry> LIGHT_RAMPS = new HashMap<>();

    /** Connections whose AABB lies entirely past this fraction of the fog end are culled. */
    static final double FOG_CULL_FACTOR = 0.9;

    private static final double AABB_PAD = 0.5;

    /**
     * Returns the ramp from the same cached entry as lightSamplesFor, so the mesh samples and the
     * ramp used by decks, water and foam always match.
     */
    private static LightRamp lightRampFor(ClientLevel level, ConnectionGeom g) {
        return lightRampEntryFor(level, g).ramp();
    }

    /**
     * Returns the clamped samples, not the raw readings, so TrackMesh gets the same values as the
     * ramp.
     */
    private static int[] lightSamplesFor(ClientLevel level, ConnectionGeom g) {
        return lightRampEntryFor(level, g).samples();
    }

    /** Cached per connection; resampled once the refresh tick has passed. */
    private static LightRampEntry lightRampEntryFor(ClientLevel level, ConnectionGeom g) {
        // Both ends of a connection map to one canonical key, so A→B and B→A share a single entry.
        long now = level.getGameTime();
        TrackConnection key = g.connection().canonical();
        LightRampEntry cached = LIGHT_RAMPS.get(key);
        // A cached entry is reused until the game tick reaches its nextTick.
        if (cached != null && now < cached.nextTick()) return cached;

        // Sample count is one per metre plus one, kept between 3 and 33: 10.4 m gives 11, 0.5 m
        // gives 2 and is raised to 3, 50 m gives 51 and is capped at 33. The floor of 3 keeps n -
        // 1 above zero in the division below.
        float total = g.arc().totalLength();
        int n = Math.max(3, Math.min(LIGHT_RAMP_MAX_SAMPLES,
                Math.round(total / LIGHT_RAMP_TILE_M) + 1));
        int[] out = new int[n];
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        for (int i = 0; i < n; i++) {
            // frac runs from 0 at the first sample to exactly 1 at the last, so both ends of the
            // arc are sampled.
            float frac = (float) i / (n - 1);
            // Converting arc length to the spline parameter spaces the samples evenly in distance
            // rather than in t, which bunches up where the tangents are long.
            float t = com.privovo.mccoasters.math.SplineArcLength.tAtLength(g.arc(), total * frac);
            Vector3f p = CubicHermiteSpline.position(g.pA(), g.mA(), g.pB(), g.mB(), t);
            // Flooring the spline point gives the block the track passes through.
            bp.set(Math.floor(p.x), Math.floor(p.y), Math.floor(p.z));
            // Brightest of the track block and the block above.
            int here = LevelRenderer.getLightColor(level, bp);
            // Reuses the mutable position for the block above, so a track sitting in a solid block
            // still picks up light from the space above it.
            bp.setY(bp.getY() + 1);
            int above = LevelRenderer.getLightColor(level, bp);
            // Sky and block light are maximised separately and then repacked, so the brighter
            // channel of each block wins independently.
            out[i] = LightRamp.pack(Math.max(LightRamp.sky(here), LightRamp.sky(above)),
                    Math.max(LightRamp.block(here), LightRamp.block(above)));
        }
        // The clamped ramp's own samples are stored, so every consumer sees the softened values
        // rather than the raw readings.
        LightRamp ramp = LightRamp.of(out).clampSpread(LIGHT_RAMP_MAX_SPREAD);
        int[] clamped = ramp.samples();
        // Refresh after 5 plus floorMod(hash, 5) ticks, i.e. 5 to 9, so connections do not all
        // resample on the same tick; a hash of 12 gives 2 and a 7-tick wait, and floorMod maps a
        // hash of -3 to 2 rather than a negative value.
        long next = now + LIGHT_RAMP_REFRESH_TICKS + Math.floorMod(key.hashCode(), LIGHT_RAMP_REFRESH_TICKS);
        LightRampEntry entry = new LightRampEntry(next, clamped, ramp);
        LIGHT_RAMPS.put(key, entry);
        return entry;
    }

    /** Drops all cached light ramps. */
    public static void clearLightRamps() {
        // Forces every connection to resample its light on the next frame it is drawn.
        LIGHT_RAMPS.clear();
    }

    private static final ResourceLocation RAIL_TEXTURE =
            MCCoasters.id("textures/track/rail.png");
    /**
     * Texture bound by renderWaterFoam's translucent render type.
     */
    private static final ResourceLocation FOAM_TEXTURE =
            MCCoasters.id("textures/track/foam.png");
    // Rails and ties share one texture; only geometry differs.
    private static final ResourceLocation TIE_TEXTURE = RAIL_TEXTURE;

    // LSM finned rail: bright pearl face when powered, dim grey-black when off.
    private static final float[] LSM_FIN_POWERED   = {0.92f, 0.92f, 0.94f, 1.0f};
    /**
     * Chosen in buildGeometry when the outgoing anchor is an LSM launch that is not effectively
     * powered; otherwise the powered colour is used.
     */
    private static final float[] LSM_FIN_UNPOWERED = {0.30f, 0.30f, 0.32f, 1.0f};

    /**
     * Not instantiable; everything is reached through static methods.
     */
    private SplineRibbonRenderer() {}

    /**
     * Called once per render stage; it returns early for every stage except the two handled here,
     * and each of those two calls redoes the cull and geometry build.
     */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        boolean cutoutStage = stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS;
        boolean translucentStage = stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        // Cutout stage draws rails and ties; translucent stage draws decks, water and effects.
        if (!cutoutStage && !translucentStage) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a loaded client level there is nothing to draw or sample light from.
        if (level == null) return;
        // Avoids the lighting setup and the render-state work when no track exists.
        if (ClientTrackGraph.getAll().isEmpty()) return;
        // Done before any geometry is emitted in either stage.
        WorldStageLighting.setupLevel(level);

        Camera camera = event.getCamera();
        // Every camera-relative offset below is computed from this one position.
        Vec3 camPos = PhotoCapture.cameraPosOr(camera.getPosition());
        // Frustum from the event, already computed for this frame.
        net.minecraft.client.renderer.culling.Frustum frustum = event.getFrustum();
        // Fog pre-cull threshold: 0.9× current fog end; connections fully past it are hidden by fog.
        double fogCull = RenderSystem.getShaderFogEnd() * FOG_CULL_FACTOR;

        // Two-pass: frustum/fog cull and build geometry once (cached), then draw all batched.
        List<VisibleConnection> visible = new ArrayList<>();
        for (TrackConnection c : ClientTrackGraph.getAll()) {
            // Connections handled by the switch, drop, tilt, turntable or slide graphs are skipped
            // entirely, so none of their geometry is drawn here.
            if (ClientSwitchGraph.isBranch(c) || ClientDropTrackGraph.isSuppressed(c)
                    || ClientTiltTrackGraph.isSuppressed(c)
                    || ClientTurntableTrackGraph.isSuppressed(c)
                    || ClientSlideTrackGraph.isSuppressed(c)) continue;
            // Rebuilt every frame from the live anchors; null when either anchor block entity is
            // not a TrackAnchorBlockEntity, so that connection is skipped.
            ConnectionGeom g = buildGeometry(level, c);
            if (g == null) continue;
            // Frustum cull, then fog-far cull.
            if (frustum != null && !frustum.isVisible(g.aabb)) continue;
            // Distance from the camera to the box centre, squared; used both for the fog cull and
            // for the tie gate.
            double dx = g.aabb.getCenter().x - camPos.x;
            double dy = g.aabb.getCenter().y - camPos.y;
            double dz = g.aabb.getCenter().z - camPos.z;
            double distSqr = dx * dx + dy * dy + dz * dz;
            // Half the box diagonal is the radius of a sphere enclosing the box, so the centre
            // distance minus it is a lower bound on how close any part of the box can be.
            double halfDiag = 0.5 * Math.sqrt(g.aabb.getXsize() * g.aabb.getXsize()
                    + g.aabb.getYsize() * g.aabb.getYsize()
                    + g.aabb.getZsize() * g.aabb.getZsize());
            // Example: centre 120 blocks away, box 20×4×10 gives a half diagonal of about 11.4, so
            // the nearest point is about 108.6, under a 115.2 cull distance, and the connection is
            // kept.
            if (Math.sqrt(distSqr) - halfDiag > fogCull) continue;
            boolean waterStyle = ClientCoasterLayouts.typeOf(c).style()
                    == com.privovo.mccoasters.track.TrackStyle.WATER;
            // Water and flume sections always draw ties; other tracks only close-up.
            boolean drawTies = waterStyle || g.flume() || distSqr < TIE_CUTOFF_DIST_SQR;
            visible.add(new VisibleConnection(g, drawTies));
        }
        // Nothing survived culling, so no render state is set up in either stage.
        if (visible.isEmpty()) return;

        // Translucent sub-stage: lifts, brakes, wooden decks, weirs, water surface, foam, jets.
        if (translucentStage) {
            // The lift, brake and water renderers take only the geometry, so the tie flags are
            // dropped here.
            List<ConnectionGeom> connGeoms = new ArrayList<>(visible.size());
            for (VisibleConnection v : visible) connGeoms.add(v.geom);
            // Interpolates scrolling foam and chain motion between game ticks.
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            com.privovo.mccoasters.client.LiftChainRenderer
                    .renderAll(connGeoms, level, event.getPoseStack(), camPos, partialTick);
            com.privovo.mccoasters.client.BrakeTyreRenderer
                    .renderAll(connGeoms, level, event.getPoseStack(), camPos, partialTick);
            // Order matters for blending: decks and weirs are cutout, then the translucent water
            // surface, then foam drawn over it.
            renderWoodenDecks(connGeoms, camPos, event.getPoseStack(), level);
            renderWaterWeirs(connGeoms, camPos, event.getPoseStack());
            renderWaterSurfaces(connGeoms, camPos, event.getPoseStack(), level, partialTick);
            renderWaterFoam(connGeoms, camPos, event.getPoseStack(), level, partialTick);
            // Jet spawning is rate-limited to once per game tick inside spawnWaterJets, even
            // though this stage runs every frame.
            spawnWaterJets(connGeoms, level);
            return;
        }

        // Camera view matrix; each mesh gets its own translated copy in meshModelView.
        Matrix4f camRot = event.getModelViewMatrix();
        Matrix4f projection = RenderSystem.getProjectionMatrix();

        // Resolve each TrackMesh once; gate ties behind the distance check and hasTies().
        List<TrackMesh> visibleMeshes = new ArrayList<>(visible.size());
        // Indexed in step with visibleMeshes, so entry i gates ties for mesh i.
        boolean[] drawTiesFlags = new boolean[visible.size()];
        int idx = 0;
        for (VisibleConnection v : visible) {
            ConnectionGeom g = v.geom;
            CoasterType type = ClientCoasterLayouts.typeOf(g.connection);
            // TrackMeshStore.get handles cache hit + rebuild.
            TrackMesh mesh = TrackMeshStore.get(g.connection, g.pA, g.mA, g.pB, g.mB,
                    g.frameCache, g.arc, g.qA, g.qB, g.scaleA, g.scaleB, SAMPLES_FULL,
                    g.railColor, g.railColor, g.packedLight, lightSamplesFor(level, g),
                    g.outgoingSegmentType, g.lsmFinColor, type, g.capStart, g.capEnd,
                    g.flume, g.flumeCapStart, g.flumeCapEnd);
            visibleMeshes.add(mesh);
            // Ties are drawn only when the distance gate allows them and the mesh actually has tie
            // vertices.
            drawTiesFlags[idx++] = v.drawTies && mesh.hasTies();
        }

        // Rails pass: bind RAIL once, draw every visible mesh's rails with a per-mesh modelView.
        RenderType railType = RenderType.entityCutout(RAIL_TEXTURE);
        // Render state is set up once for the whole batch and the active shader is read after
        // setup, so every mesh draws with the rail texture's shader.
        railType.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        for (TrackMesh mesh : visibleMeshes) {
            // Mesh vertices are relative to the mesh origin, so each mesh needs its own
            // camera-relative translation.
            Matrix4f modelView = meshModelView(camRot, mesh.origin(), camPos);
            mesh.drawRails(modelView, projection, shader);
        }
        // Cleared before the tie state is set up so the two passes do not leak state into each
        // other.
        railType.clearRenderState();

        // Ties pass: skip mesh if gate false or no tie verts.
        RenderType tieType = RenderType.entityCutout(TIE_TEXTURE);
        tieType.setupRenderState();
        // Re-read after the tie setup, since setupRenderState may change the active shader.
        shader = RenderSystem.getShader();
        for (int i = 0; i < visibleMeshes.size(); i++) {
            if (!drawTiesFlags[i]) continue;
            TrackMesh mesh = visibleMeshes.get(i);
            Matrix4f modelView = meshModelView(camRot, mesh.origin(), camPos);
            mesh.drawTies(modelView, projection, shader);
        }
        tieType.clearRenderState();
    }

    /** Wooden decks: plank geometry emitted each frame with the wood type's block-atlas sprite. */
    private static void renderWoodenDecks(List<ConnectionGeom> connGeoms, Vec3 camPos,
                                          com.mojang.blaze3d.vertex.PoseStack poseStack,
                                          ClientLevel level) {
        // The block atlas holds the vanilla plank sprites that the decks use.
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.renderer.texture.TextureAtlas atlas =
                mc.getModelManager().getAtlas(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS);

        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        // Cutout on the block atlas; decks are emitted into the shared buffer source and only
        // flushed if any wooden section was found.
        net.minecraft.client.renderer.RenderType type =
                net.minecraft.client.renderer.RenderType.entityCutout(
                        net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        com.mojang.blaze3d.vertex.VertexConsumer base = buffers.getBuffer(type);

        poseStack.pushPose();
        // Translating by minus the camera position lets the mesh code emit world coordinates while
        // the final vertices end up camera-relative.
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);
        Matrix4f mat = poseStack.last().pose();
        com.mojang.blaze3d.vertex.PoseStack.Pose last = poseStack.last();

        boolean any = false;
        for (ConnectionGeom g : connGeoms) {
            CoasterType ct = ClientCoasterLayouts.typeOf(g.connection());
            // Only wooden-style connections get decks; the rest are skipped without setting the
            // flush flag.
            if (ct.style() != TrackStyle.WOODEN) continue;
            any = true;
            // The wood type chosen per connection selects the plank sprite for that deck.
            WoodType wood = ClientTrackGraph.getWood(g.connection());
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite =
                    atlas.getSprite(wood.plankSprite());
            // Wrapping remaps the 0..1 plank UVs into the sprite's region of the atlas.
            com.mojang.blaze3d.vertex.VertexConsumer cons = sprite.wrap(base);
            SplineRibbonMesh.emitWoodenPlanks(cons, mat, last,
                    g.pA(), g.mA(), g.pB(), g.mB(),
                    g.frameCache(), g.arc(), lightRampFor(level, g), ct.gauge(),
                    g.capStart(), g.capEnd());
        }

        // The pose is popped before flushing; the translated matrix has already been baked into
        // the emitted vertices.
        poseStack.popPose();
        if (any) buffers.endBatch(type);
    }

    /**
     * RGBA; the 0.78 alpha leaves the water partly see-through in the translucent pass.
     */
    private static final float[] WATER_TINT = {0.24f, 0.46f, 0.90f, 0.78f};
    /** Height below an anchor that a neighbor's far end must reach to count as dropping away. */
    private static final float WATER_PEAK_DROP = 0.25f;
    /** Minimum rise in blocks for an upstream section to count as a feeding drop. */
    private static final int WATER_DROP_MIN_BLOCKS = 2;

    /** Water surface over water sections, plus apron surfaces at open flume ends. */
    private static void renderWaterSurfaces(List<ConnectionGeom> connGeoms, Vec3 camPos,
                                           com.mojang.blaze3d.vertex.PoseStack poseStack,
                                           ClientLevel level, float partialTick) {
        // The vanilla still-water sprite is used for surfaces and flume aprons.
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.renderer.texture.TextureAtlas atlas =
                mc.getModelManager().getAtlas(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS);
        net.minecraft.client.renderer.texture.TextureAtlasSprite sprite =
                atlas.getSprite(ResourceLocation.withDefaultNamespace("block/water_still"));

        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        net.minecraft.client.renderer.RenderType type =
                net.minecraft.client.renderer.RenderType.entityTranslucent(
                        net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        com.mojang.blaze3d.vertex.VertexConsumer base = buffers.getBuffer(type);

        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);
        Matrix4f mat = poseStack.last().pose();
        com.mojang.blaze3d.vertex.PoseStack.Pose last = poseStack.last();

        boolean any = false;
        for (ConnectionGeom g : connGeoms) {
            CoasterType ct = ClientCoasterLayouts.typeOf(g.connection());
            // Water style or flume.
            if (!isWaterSection(g)) continue;
            any = true;
            // After controlsFor's swap pA is always the outgoing anchor, so startAnchor pairs with
            // pA and endAnchor with pB.
            BlockPos startAnchor = g.outgoingPos();
            BlockPos endAnchor = g.connection().other(startAnchor);

            // NaN means no pool at that end; a number is the level the surface is held at.
            float poolS = poolYForEnd(g, startAnchor, g.pA().y);
            float poolE = poolYForEnd(g, endAnchor, g.pB().y);
            com.mojang.blaze3d.vertex.VertexConsumer cons = sprite.wrap(base);
            // Typed segments (lift, launch, brake) are flagged so the surface is shaped
            // differently for them.
            SplineRibbonMesh.emitWaterSurface(cons, mat, last,
                    g.pA(), g.mA(), g.pB(), g.mB(),
                    g.frameCache(), g.arc(), WATER_TINT, lightRampFor(level, g), ct.gauge(),
                    poolS, poolE,
                    isTypedSegment(g.outgoingSegmentType()));
            // An open flume start gets an apron at the t = 0 frame facing backward (-1); the end
            // gets one at t = 1 facing forward (+1).
            if (g.flumeCapStart()) {
                SplineRibbonMesh.emitWaterCoasterApronSurface(cons, mat, last,
                        g.pA(), SplineFrame.at(g.frameCache(), 0f), -1f, ct.gauge(), WATER_TINT, g.packedLight());
            }
            if (g.flumeCapEnd()) {
                SplineRibbonMesh.emitWaterCoasterApronSurface(cons, mat, last,
                        g.pB(), SplineFrame.at(g.frameCache(), 1f), 1f, ct.gauge(), WATER_TINT, g.packedLight());
            }
        }

        poseStack.popPose();
        if (any) buffers.endBatch(type);
    }

    /**
     * Scrolling foam bands on water sections, drawn as two layers.
     */
    private static void renderWaterFoam(List<ConnectionGeom> connGeoms, Vec3 camPos,
                                       com.mojang.blaze3d.vertex.PoseStack poseStack,
                                       ClientLevel level, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        net.minecraft.client.renderer.RenderType type =
                net.minecraft.client.renderer.RenderType.entityTranslucent(FOAM_TEXTURE);
        com.mojang.blaze3d.vertex.VertexConsumer cons = buffers.getBuffer(type);

        // Game time in ticks plus the partial tick, so the scroll moves smoothly between ticks.
        double t = (double) level.getGameTime() + partialTick;
        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);
        Matrix4f mat = poseStack.last().pose();
        com.mojang.blaze3d.vertex.PoseStack.Pose last = poseStack.last();

        boolean any = false;
        for (ConnectionGeom g : connGeoms) {
            CoasterType ct = ClientCoasterLayouts.typeOf(g.connection());
            if (!isWaterSection(g)) continue;
            any = true;
            // Two bands: big fast wash + smaller staggered slow rings.
            double flowT = t / 20.0 * SplineRibbonMesh.FOAM_FLOW_RATE;
            float tileTa = SplineRibbonMesh.FOAM_TILE_T, tileTb = 3.26f;
            float scrollA = (float) (flowT % tileTa);
            // The second layer starts 0.6 of its tile ahead so its rings do not line up with the
            // first; with flowT = 5.0 this gives (5.0 + 1.956) % 3.26 ≈ 0.436.
            float scrollB = (float) ((flowT + 0.6 * tileTb) % tileTb);
            BlockPos startAnchor = g.outgoingPos();
            BlockPos endAnchor = g.connection().other(startAnchor);
            boolean typed = isTypedSegment(g.outgoingSegmentType());
            // Each end is boosted independently by the steepest untyped water drop that arrives
            // there.
            float boostS = foamBoostAt(level, g.connection(), startAnchor);
            float boostE = foamBoostAt(level, g.connection(), endAnchor);
            float poolS = poolYForEnd(g, startAnchor, g.pA().y);
            float poolE = poolYForEnd(g, endAnchor, g.pB().y);
            // All members of a feed chain share one cached result per tick, so their foam scrolls
            // in step.
            FoamChain chain = foamChainFor(level, g.connection());
            float dropTop = chain.dropTopY();
            LightRamp ramp = lightRampFor(level, g);
            SplineRibbonMesh.emitWaterFoamLayers(cons, mat, last,
                    g.pA(), g.mA(), g.pB(), g.mB(),
                    g.frameCache(), g.arc(), ramp, ct.gauge(),
                    poolS, poolE, typed, boostS, boostE, dropTop,
                    chain.entryFlowT(), chain.entryAtA(),
                    new SplineRibbonMesh.FoamLayer(scrollA, tileTa, SplineRibbonMesh.FOAM_U_TILE_M, 0.70f,
                            SplineRibbonMesh.WATER_FOAM_FILM),
                    new SplineRibbonMesh.FoamLayer(scrollB, tileTb, 6.52f, 0.55f, 0.066f));
        }

        poseStack.popPose();
        if (any) buffers.endBatch(type);
    }

    /** Water style or flume section. */
    private static boolean isWaterSection(ConnectionGeom g) {
        return ClientCoasterLayouts.typeOf(g.connection()).style()
                == com.privovo.mccoasters.track.TrackStyle.WATER
                || g.flume();
    }

    /** Water style or a connection whose outgoing anchor is a flume section. */
    private static boolean isWaterSection(Level level, TrackConnection c) {
        return ClientCoasterLayouts.typeOf(c).style() == TrackStyle.WATER
                || CoasterCarPath.outgoingFlumeSection(level, c);
    }

    /** Lift, launch and brake segments. */
    private static boolean isTypedSegment(AnchorSegmentType t) {
        return t == AnchorSegmentType.LIFT_HILL
                || t == AnchorSegmentType.LSM_LAUNCH
                || t == AnchorSegmentType.BRAKE;
    }

    /** Foam boost from untyped water drops of at least {@link #WATER_DROP_MIN_BLOCKS} into {@code anchor}; full at 4 blocks. */
    private static float foamBoostAt(net.minecraft.world.level.Level level,
            TrackConnection conn, BlockPos anchor) {
        // Returns 0 when no neighbour qualifies.
        float best = 0f;
        for (TrackConnection c : ClientTrackGraph.findConnectionsAt(anchor)) {
            // Skips the section itself, non-water neighbours and lift, launch or brake neighbours.
            if (c.equals(conn) || !isWaterSection(level, c)
                    || isTypedSegment(
                            com.privovo.mccoasters.entity.CoasterCarPath
                                    .outgoingSegmentType(level, c))) continue;
            // Height in whole blocks of the neighbour's far anchor above this anchor, so a
            // positive value means water arrives from above.
            int dropBlocks = c.other(anchor).getY() - anchor.getY();
            // Ramps linearly to full at 4 blocks: a 3-block drop gives 0.75, 6 blocks is capped at
            // 1, and 1 block is below the minimum and ignored.
            if (dropBlocks >= WATER_DROP_MIN_BLOCKS)
                best = Math.max(best, Math.min(1f, dropBlocks / 4f));
        }
        return best;
    }

    /** Upstream feed chain: top Y of the drop, flow-time offset at entry, and whether entry is at the A end. */
    private record FoamChain(float dropTopY, float entryFlowT, boolean entryAtA) {}

    /** Chain cached per tick so all chain members agree. */
    private record FoamChainEntry(long tick, FoamChain chain) {}

    /**
     * Drops cached light ramp and foam chain for one connection (as given and canonical).
     */
    public static void evictCaches(TrackConnection connection) {
        // Both keys are removed because the caches are keyed by the canonical connection while the
        // caller may pass either orientation.
        LIGHT_RAMPS.remove(connection);
        LIGHT_RAMPS.remove(connection.canonical());
        FOAM_CHAINS.remove(connection);
        FOAM_CHAINS.remove(connection.canonical());
    }

    /** Foam chains cached per game tick, keyed by canonical connection. */
    private static final java.util.Map<TrackConnection, FoamChainEntry> FOAM_CHAINS
            = new java.util.HashMap<>();

    /** Maximum upstream hops when walking a chain. */
    private static final int FOAM_CHAIN_MAX = 16;

    /** Drops all cached foam chains. */
    public static void clearFoamChains() {
        FOAM_CHAINS.clear();
    }

    private static FoamChain foamChainFor(net.minecraft.world.level.Level level,
                                          TrackConnection conn) {
        // A cached chain is valid only for the tick it was built on, so chains refresh every tick.
        long now = level.getGameTime();
        FoamChainEntry cached = FOAM_CHAINS.get(conn.canonical());
        if (cached != null && cached.tick() == now) return cached.chain();

        // Two-phase: walk full chain first (topY known), then assign each member's flow offset.
        List<TrackConnection> chain = new ArrayList<>();
        List<BlockPos> entryAnchor = new ArrayList<>();
        java.util.Set<TrackConnection> visited = new java.util.HashSet<>();
        // The starting connection is always chain[0], and the walk moves upstream from it.
        chain.add(conn);
        // Entry is the end fed from upstream when only one end is; otherwise the higher end.
        float ya = splineYAt(level, conn.a()), yb = splineYAt(level, conn.b());
        // Marking the start visited prevents a loop from walking back into it.
        visited.add(conn.canonical());
        BlockPos fedA = upstreamDropAt(level, conn.a(), visited);
        BlockPos fedB = upstreamDropAt(level, conn.b(), visited);
        BlockPos cur;
        // If exactly one end has a single upstream drop, the walk starts there; if both or neither
        // do, the higher end is used, and equal heights pick end A.
        if ((fedA != null) != (fedB != null)) cur = fedA != null ? conn.a() : conn.b();
        else cur = ya >= yb ? conn.a() : conn.b();
        entryAnchor.add(cur);
        // topY starts at the higher end and rises with each anchor reached upstream.
        float topY = Math.max(ya, yb);
        for (int hop = 0; hop < FOAM_CHAIN_MAX; hop++) {
            // Stops when the current anchor has no feeding drop or more than one; visited stops
            // cycles.
            TrackConnection up = upstreamDrop(level, cur, visited);
            if (up == null) break;
            visited.add(up.canonical());
            chain.add(up);
            // Each upstream member is entered at its far end, which becomes the next anchor to
            // search from.
            entryAnchor.add(up.other(cur));
            cur = up.other(cur);
            topY = Math.max(topY, splineYAt(level, cur));
        }
        // Phase two: accumulate flow time from the top down to each member.
        float acc = 0f;
        FoamChain result = new FoamChain(topY, 0f, true);
        for (int i = chain.size() - 1; i >= 0; i--) {
            TrackConnection c = chain.get(i);
            BlockPos upper = entryAnchor.get(i);
            Controls ctl = controlsFor(level, c);
            // entryAtA is true when the upper anchor is the outgoing (pA) end; with missing
            // anchors it defaults to true and adds no flow time.
            boolean entryAtA = ctl == null || upper.equals(ctl.outgoingPos());
            FoamChain fc = new FoamChain(topY, acc, entryAtA);
            // Every member is cached for this tick, so later calls for other chain members in the
            // same frame reuse these values.
            FOAM_CHAINS.put(c.canonical(), new FoamChainEntry(now, fc));
            // The starting connection is always in the list, so result is always replaced here.
            if (c.canonical().equals(conn.canonical())) result = fc;
            if (ctl != null) acc += sectionFlowTime(ctl, topY);
        }
        return result;
    }

    /** Far end of the single upstream drop into {@code anchor}, or null. */
    private static BlockPos upstreamDropAt(net.minecraft.world.level.Level level, BlockPos anchor,
                                           java.util.Set<TrackConnection> visited) {
        // Returns the upstream connection's far anchor without marking it visited.
        TrackConnection c = upstreamDrop(level, anchor, visited);
        return c == null ? null : c.other(anchor);
    }

    private static TrackConnection upstreamDrop(net.minecraft.world.level.Level level, BlockPos anchor,
                                                java.util.Set<TrackConnection> visited) {
        // Only a single feeder counts: none or two or more give null.
        TrackConnection up = null;
        for (TrackConnection c : ClientTrackGraph.findConnectionsAt(anchor)) {
            // A feeder must be unvisited, a water section, untyped, and have its far end at least
            // 2 blocks above this anchor.
            if (visited.contains(c.canonical())
                    || !isWaterSection(level, c)
                    || isTypedSegment(
                            com.privovo.mccoasters.entity.CoasterCarPath
                                    .outgoingSegmentType(level, c))
                    || c.other(anchor).getY() - anchor.getY()
                            < WATER_DROP_MIN_BLOCKS) continue;
            if (up != null) return null;    // more than one feed: no single upstream
            up = c;
        }
        return up;
    }

    /** Flow time across one section for a chain whose drop tops out at {@code dropTopY}. */
    private static float sectionFlowTime(Controls ctl, float dropTopY) {
        // Built from the controls, so pA here is the outgoing end.
        var lut = SplineArcLength.build(ctl.pA(), ctl.mA(), ctl.pB(), ctl.mB());
        float total = lut.totalLength();
        // A NaN, infinite or near-zero length contributes no flow time instead of dividing by it.
        if (!Float.isFinite(total) || total < 1e-4f) return 0f;
        // About one height sample per metre, at least one tile: 4.6 m gives 5 tiles and 6 heights
        // spaced 0.92 m apart.
        int tiles = Math.max(1, Math.round(total / LIGHT_RAMP_TILE_M));
        float[] y = new float[tiles + 1];
        for (int j = 0; j <= tiles; j++) {
            // Heights are taken at equal arc-length steps, so the sequence runs from the outgoing
            // end to the other end.
            float t = SplineArcLength.tAtLength(lut, total * j / tiles);
            y[j] = CubicHermiteSpline.position(ctl.pA(), ctl.mA(), ctl.pB(), ctl.mB(), t).y;
        }
        return WaterFlowTime.sectionTime(y, total, dropTopY);
    }

    /**
     * Spline controls oriented so the A fields always describe the outgoing anchor; aIsOutgoing
     * records whether that meant swapping the connection's ends.
     */
    private record Controls(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
            Quaternionf qA, Quaternionf qB, float scaleA, float scaleB,
            boolean aIsOutgoing, BlockPos outgoingPos) {}

    private static Controls controlsFor(TrackConnection c,
            TrackAnchorBlockEntity beA, TrackAnchorBlockEntity beB) {
        Vector3f pA = TrackAnchorBlockEntity.splinePoint(c.a(), beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(c.b(), beB);
        Quaternionf qA = beA.getOrientation();
        Quaternionf qB = beB.getOrientation();
        float scaleA = beA.getTangentMagnitudeScale();
        float scaleB = beB.getTangentMagnitudeScale();
        // Outgoing anchor is the one whose rotated tangent points toward the other.
        Vector3f ab = new Vector3f(pB).sub(pA);
        // The anchor's local tangent rotated into the world says which way its track faces.
        Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // A non-negative dot product with A→B means A faces B and is outgoing; a dot of exactly
        // zero counts as A.
        boolean aIsOutgoing = fwdA.dot(ab) >= 0f;
        // When B is outgoing, points, orientations and scales are swapped together so the spline
        // always runs from the outgoing anchor.
        if (!aIsOutgoing) {
            Vector3f tmpP = pA; pA = pB; pB = tmpP;
            Quaternionf tmpQ = qA; qA = qB; qB = tmpQ;
            float tmpS = scaleA; scaleA = scaleB; scaleB = tmpS;
        }
        BlockPos outgoingPos = aIsOutgoing ? c.a() : c.b();
        // The default magnitude comes from the two points; each anchor's scale then stretches its
        // own tangent.
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f chord = new Vector3f(pB).sub(pA);
        Vector3f fwdMa = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Each tangent is flipped if needed to point along the chord, so both ends run the same
        // way whichever way the anchor was rotated.
        if (fwdMa.dot(chord) < 0f) fwdMa.negate();
        Vector3f mA = fwdMa.mul(mag * scaleA);
        Vector3f fwdMb = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdMb.dot(chord) < 0f) fwdMb.negate();
        Vector3f mB = fwdMb.mul(mag * scaleB);
        return new Controls(pA, mA, pB, mB, qA, qB, scaleA, scaleB, aIsOutgoing, outgoingPos);
    }

    /**
     * Null when either end is not a loaded TrackAnchorBlockEntity.
     */
    private static Controls controlsFor(net.minecraft.world.level.Level level, TrackConnection c) {
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return null;
        return controlsFor(c, beA, beB);
    }

    /**
     * Falls back to the block centre height (y + 0.5) when the position holds no anchor.
     */
    private static float splineYAt(net.minecraft.world.level.Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be)
            return TrackAnchorBlockEntity.splinePoint(pos, be).y;
        return pos.getY() + 0.5f;
    }

    /**
     * Pool height at {@code anchor}: the anchor's Y if another non-lift water section leaves it flat, else NaN.
     */
    private static float waterPoolYAt(TrackConnection conn, BlockPos anchor, float anchorY) {
        // NaN tells the surface and foam code that this end has no pool.
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        for (TrackConnection c : ClientTrackGraph.findConnectionsAt(anchor)) {
            // Other non-water neighbours and lift-hill neighbours cannot hold water here.
            if (c.equals(conn) || !isWaterSection(level, c)
                    || (level != null && com.privovo.mccoasters.entity.CoasterCarPath
                            .outgoingSegmentType(level, c)
                            == AnchorSegmentType.LIFT_HILL)) continue;
            // The first neighbour found leaving the anchor level returns the anchor's own height
            // as the pool level.
            if (neighborFlatAt(c, anchor)) return anchorY;
        }
        return Float.NaN;
    }

    /** Lift hill sections never pool; otherwise defer to the neighbor check. */
    private static float poolYForEnd(ConnectionGeom g, BlockPos anchor, float fallbackY) {
        // A section that is itself a lift hill holds no pool at either end.
        if (g.outgoingSegmentType() == AnchorSegmentType.LIFT_HILL) return Float.NaN;
        return waterPoolYAt(g.connection(), anchor, fallbackY);
    }

    /** True iff {@code c} leaves {@code anchor} within sin(5°) of level and does not drop away at both ends. */
    private static boolean neighborFlatAt(TrackConnection c, BlockPos anchor) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // Without a level or both anchor block entities, the neighbour is treated as not flat.
        if (level == null) return false;
        BlockPos far = c.a().equals(anchor) ? c.b() : c.a();
        if (!(level.getBlockEntity(anchor) instanceof TrackAnchorBlockEntity beN)) return false;
        if (!(level.getBlockEntity(far) instanceof TrackAnchorBlockEntity beF)) return false;
        Vector3f pN = TrackAnchorBlockEntity.splinePoint(anchor, beN);
        Vector3f pF = TrackAnchorBlockEntity.splinePoint(far, beF);
        Vector3f toward = new Vector3f(pF).sub(pN);
        float chord = toward.length();
        // Coincident anchors have no direction, so they count as flat.
        if (chord < 1e-4f) return true;
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pN, pF);
        Vector3f fwdN = beN.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Tangents are oriented along the direction away from this anchor, so the sample point
        // lies in the direction the water would flow.
        if (fwdN.dot(toward) < 0f) fwdN.negate();
        Vector3f mN = new Vector3f(fwdN).mul(mag * beN.getTangentMagnitudeScale());
        Vector3f fwdF = beF.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdF.dot(toward) < 0f) fwdF.negate();
        Vector3f mF = new Vector3f(fwdF).mul(mag * beF.getTangentMagnitudeScale());
        float sample = TrackGeometry.waterAngleSampleDist(ClientCoasterLayouts.typeOf(c).gauge());
        // The sample distance as a fraction of the chord is used as the spline parameter, clamped
        // to 0.05..0.5: a 1-block sample on an 8-block chord gives t = 0.125, while on a 1-block
        // chord it is capped at 0.5.
        float t = Math.min(0.5f, Math.max(0.05f, sample / chord));
        Vector3f p1 = CubicHermiteSpline.position(pN, mN, pF, mF, t);
        Vector3f dir = new Vector3f(p1).sub(pN);
        if (dir.lengthSquared() < 1e-6f) return true;
        dir.normalize();
        // 0.0872 is about sin(5°); the y part of the unit direction is the sine of the slope.
        if (Math.abs(dir.y) > 0.0872f) return false; // ≤5°
        // A flat segment that drops away at both ends holds no pool.
        return !flatSectionDropsAtBothEnds(c);
    }

    /** Both ends of {@code c} drop away to their water neighbors. */
    private static boolean flatSectionDropsAtBothEnds(TrackConnection c) {
        // Both ends must drop away; one flat neighbour at either end is enough to hold water.
        return endDropsAway(c.a(), c) && endDropsAway(c.b(), c);
    }

    /** True iff {@code anchor} has at least one other water neighbor and every one ends more than {@link #WATER_PEAK_DROP} below it. */
    private static boolean endDropsAway(BlockPos anchor, TrackConnection self) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // A missing level or anchor counts as not dropping away.
        if (level == null || !(level.getBlockEntity(anchor) instanceof TrackAnchorBlockEntity beAnchor)) return false;
        float anchorY = TrackAnchorBlockEntity.splinePoint(anchor, beAnchor).y;
        boolean any = false;
        // One neighbour that does not drop away, or whose far end is not an anchor, ends the check
        // with false.
        for (TrackConnection c : ClientTrackGraph.findConnectionsAt(anchor)) {
            if (c.equals(self) || !isWaterSection(level, c)) continue;
            BlockPos far = c.a().equals(anchor) ? c.b() : c.a();
            if (!(level.getBlockEntity(far) instanceof TrackAnchorBlockEntity beF)) return false;
            float fy = TrackAnchorBlockEntity.splinePoint(far, beF).y;
            // The far end must be more than 0.25 below: with the anchor at 64.5 a far end at 64.3
            // fails, while one at 63.5 counts as dropping.
            if (fy >= anchorY - WATER_PEAK_DROP) return false;
            any = true;
        }
        // False when the anchor has no other water neighbours, so a dead-end flat section can
        // still pool.
        return any;
    }

    // LSM launch: water-jet splash particles from powered water LSM sections; one spawn pass per game tick.
    private static long lastJetTick = -1L;
    /** Arc spacing between jet pairs. */
    private static final float JET_SPACING = 1.0f;
    private static void spawnWaterJets(List<ConnectionGeom> connGeoms, ClientLevel level) {
        long now = level.getGameTime();
        if (now == lastJetTick) return;
        lastJetTick = now;
        for (ConnectionGeom g : connGeoms) {
            CoasterType ct = ClientCoasterLayouts.typeOf(g.connection());
            // Only water-style coasters get jets, not flume sections of other styles.
            if (ct.style() != com.privovo.mccoasters.track.TrackStyle.WATER) continue;
            if (g.outgoingSegmentType() != AnchorSegmentType.LSM_LAUNCH) continue;
            // Jets only fire while the LSM is powered.
            if (!com.privovo.mccoasters.track.SegmentPower
                    .effectivePowered(level, g.outgoingPos())) continue;
            // Two sprays flanking the channel; sample along arc.
            float halfW = TrackGeometry.waterChannelHalfWidth(ct.gauge());
            // Jets start 62% of the way from the centreline to the channel wall.
            float sideOff = halfW * 0.62f;
            // The base sits at the trough floor, raised by 0.06, measured along the frame's up
            // vector.
            float baseY = -TrackGeometry.waterTroughDepth(ct.gauge()) + 0.06f;
            float total = g.arc().totalLength();
            // A pair every metre starting 0.5 in: a 3.2 m section gives pairs at 0.5, 1.5 and 2.5,
            // and a section shorter than 0.5 gets none.
            for (float s = 0.5f; s < total; s += JET_SPACING) {
                float t = SplineArcLength.tAtLength(g.arc(), s);
                Vector3f p = CubicHermiteSpline.position(g.pA(), g.mA(), g.pB(), g.mB(), t);
                SplineFrame.Frame f = SplineFrame.at(g.frameCache(), t);
                Vector3f right = f.right();
                Vector3f up = f.up();
                Vector3f tan = f.tangent();
                for (float side : new float[] {-1f, 1f}) {
                    // Aim forward, inward and slightly up.
                    Vector3f jd = new Vector3f(tan).fma(-side * 0.9f, right).fma(0.4f, up).normalize();
                    Vector3f base = new Vector3f(p).fma(baseY, up).fma(side * sideOff, right);
                    // Up to ±0.03 of random jitter on x and z keeps successive sprays from looking
                    // identical.
                    float jx = (level.random.nextFloat() - 0.5f) * 0.06f;
                    float jz = (level.random.nextFloat() - 0.5f) * 0.06f;
                    // Base launch speed applied to the unit direction before jitter.
                    float s1 = 0.34f;
                    level.addParticle(ParticleTypes.SPLASH,
                            base.x, base.y, base.z,
                            jd.x * s1 + jx, jd.y * s1, jd.z * s1 + jz);
                }
            }
        }
    }

    /** Weirs at anchors shared by exactly two water sections where a flat held section meets a drop or lift. */
    private static void renderWaterWeirs(List<ConnectionGeom> connGeoms, Vec3 camPos,
                                         com.mojang.blaze3d.vertex.PoseStack poseStack) {
        // Group water sections by shared anchor.
        Map<BlockPos, List<ConnectionGeom>> byAnchor = new HashMap<>();
        for (ConnectionGeom g : connGeoms) {
            if (!isWaterSection(g)) continue;
            byAnchor.computeIfAbsent(g.connection().a(), k -> new ArrayList<>()).add(g);
            byAnchor.computeIfAbsent(g.connection().b(), k -> new ArrayList<>()).add(g);
        }
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        net.minecraft.client.renderer.RenderType type =
                net.minecraft.client.renderer.RenderType.entityCutout(RAIL_TEXTURE);
        // Weirs are cutout geometry sharing the rail texture.
        com.mojang.blaze3d.vertex.VertexConsumer cons = buffers.getBuffer(type);
        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);
        Matrix4f mat = poseStack.last().pose();
        com.mojang.blaze3d.vertex.PoseStack.Pose last = poseStack.last();
        final float flatSin = 0.0872f;  // sin(5°), water-pooling flatness tolerance
        boolean any = false;
        for (Map.Entry<BlockPos, List<ConnectionGeom>> e : byAnchor.entrySet()) {
            List<ConnectionGeom> geoms = e.getValue();
            // Only anchors with exactly two visible water sections are considered; a neighbour
            // culled this frame leaves the anchor with one entry and no weir.
            if (geoms.size() != 2) continue;
            BlockPos anchor = e.getKey();
            float pitch1 = pitchLeaving(geoms.get(0), anchor);
            float pitch2 = pitchLeaving(geoms.get(1), anchor);
            // Hold iff leaving end is flat-within-tolerance AND the neighbor drops away; a LIFT_HILL lifts instead of pooling.
            boolean flat1 = Math.abs(pitch1) <= flatSin, drop1 = pitch1 <= -flatSin;
            boolean flat2 = Math.abs(pitch2) <= flatSin, drop2 = pitch2 <= -flatSin;
            boolean lift1 = geoms.get(0).outgoingSegmentType()
                    == AnchorSegmentType.LIFT_HILL;
            boolean lift2 = geoms.get(1).outgoingSegmentType()
                    == AnchorSegmentType.LIFT_HILL;
            boolean flatHeld1 = flat1 && !lift1;
            boolean flatHeld2 = flat2 && !lift2;
            // A lift also gets a weir where it meets a flat NORMAL section.
            boolean flatPool1 = flat1 && geoms.get(0).outgoingSegmentType()
                    == AnchorSegmentType.NORMAL;
            boolean flatPool2 = flat2 && geoms.get(1).outgoingSegmentType()
                    == AnchorSegmentType.NORMAL;
            // A weir goes where a held flat section meets a downhill section, or where a lift
            // meets a flat NORMAL section.
            if (!((flatHeld1 && drop2) || (flatHeld2 && drop1)
                    || (lift1 && flatPool2) || (lift2 && flatPool1))) continue;
            // The weir is placed on the flat section's end: for a lift-versus-flat pair, flatHeld
            // is false on the lift side and picks the other section.
            ConnectionGeom g = flatHeld1 ? geoms.get(0) : geoms.get(1);
            // Selects t = 0 and pA when the anchor is the outgoing end, otherwise t = 1 and pB.
            boolean atOutgoing = anchor.equals(g.outgoingPos());
            Vector3f p = atOutgoing ? g.pA() : g.pB();
            SplineFrame.Frame f = SplineFrame.at(g.frameCache(), atOutgoing ? 0f : 1f);
            // Horizontal-only across-track axis; up would tilt with slope.
            Vector3f rh = new Vector3f(f.right().x, 0f, f.right().z);
            // A vertical right vector flattens to zero, so the x axis is used instead.
            rh = rh.lengthSquared() > 1e-6f ? rh.normalize() : new Vector3f(1f, 0f, 0f);
            CoasterType ct = ClientCoasterLayouts.typeOf(g.connection());
            // Weir top at this end's waterline.
            float weirLevelY = p.y + TrackGeometry.waterlineOffsetY(ct.gauge());
            com.privovo.mccoasters.client.SplineRibbonMesh.emitWeirAt(cons, mat, last,
                    p, rh, weirLevelY, ct.gauge(),
                    g.railColor(),
                    g.packedLight());
            any = true;
        }
        poseStack.popPose();
        if (any) buffers.endBatch(type);
    }

    /** Sine of the pitch leaving {@code anchor}, from the anchor to a point a short arc distance in. */
    private static float pitchLeaving(ConnectionGeom g, BlockPos anchor) {
        // atA means the anchor is the outgoing end, which is where arc length 0 lies.
        boolean atA = anchor.equals(g.outgoingPos());
        Vector3f base = atA ? g.pA() : g.pB();
        float total = g.arc().totalLength();
        // Sample distance from the gauge, capped at half the section length.
        float sample = TrackGeometry.waterAngleSampleDist(ClientCoasterLayouts.typeOf(g.connection()).gauge());
        // Capping at half the arc keeps short sections from sampling past their midpoint: a
        // 3-block section with a 2-block sample distance uses 1.5.
        float dist = Math.min(sample, total * 0.5f);
        // Measured inward from whichever end the anchor is on.
        float s = atA ? dist : total - dist;
        float t = SplineArcLength.tAtLength(g.arc(), s);
        Vector3f p1 = CubicHermiteSpline.position(g.pA(), g.mA(), g.pB(), g.mB(), t);
        Vector3f dir = new Vector3f(p1).sub(base);
        float len = dir.length();
        if (len < 1e-4f) return 0f;
        // The sine of the slope: positive when the track climbs away from the anchor, negative
        // when it descends; degenerate sections report 0.
        return dir.y / len;
    }

    /** Per-mesh modelView: camera matrix translated by mesh origin − camPos. */
    private static Matrix4f meshModelView(Matrix4f camRot, Vector3f origin, Vec3 camPos) {
        // Copies the camera matrix first, so the event's matrix is left unchanged for the next
        // mesh.
        return new Matrix4f(camRot).translate(
                origin.x - (float) camPos.x,
                origin.y - (float) camPos.y,
                origin.z - (float) camPos.z);
    }

    /** Per-frame record for the two-pass draw: cached ConnectionGeom + tie-draw gate. */
    private record VisibleConnection(ConnectionGeom geom, boolean drawTies) {}

    /**
     * Geometry rebuilt every frame and shared with the lift, brake and water renderers; pA, mA and
     * qA always describe the outgoing end, the aabb is the padded cull box, packedLight is sampled
     * at the spline midpoint, and the cap flags mark ends with no other connection.
     */
    record ConnectionGeom(
            TrackConnection connection,
            Vector3f pA, Vector3f mA,
            Vector3f pB, Vector3f mB,
            Quaternionf qA, Quaternionf qB,
            float scaleA, float scaleB,
            SplineFrame.Cache frameCache,
            com.privovo.mccoasters.math.SplineArcLength.LookupTable arc,
            float[] railColor,
            float[] lsmFinColor,
            int packedLight,
            AABB aabb,
            AnchorSegmentType outgoingSegmentType,
            BlockPos outgoingPos,
            boolean capStart,
            boolean capEnd,
            boolean flume,
            boolean flumeCapStart,
            boolean flumeCapEnd) {}

    /** Whether the flume continues across {@code anchor} into another connection. */
    private static boolean flumeContinuesAt(net.minecraft.world.level.Level level,
            TrackConnection self, BlockPos anchor) {
        // The flume caps in buildGeometry are derived from this answer.
        return com.privovo.mccoasters.entity.CoasterCarPath
                .flumeContinuesAt(level, self, anchor);
    }

    /** Build per-connection derived geometry, or null if either anchor is missing. */
    private static ConnectionGeom buildGeometry(ClientLevel level, TrackConnection c) {
        // Both anchors must be loaded TrackAnchorBlockEntity instances or the connection is
        // skipped this frame.
        TrackAnchorBlockEntity beA = anchorAt(level, c.a());
        TrackAnchorBlockEntity beB = anchorAt(level, c.b());
        if (beA == null || beB == null) return null;

        // Orient by the live outgoing anchor.
        Controls ctl = controlsFor(c, beA, beB);
        Vector3f pA = ctl.pA(), pB = ctl.pB();
        Quaternionf qA = ctl.qA(), qB = ctl.qB();
        float scaleA = ctl.scaleA(), scaleB = ctl.scaleB();
        boolean aIsOutgoing = ctl.aIsOutgoing();
        TrackAnchorBlockEntity outgoing = aIsOutgoing ? beA : beB;
        BlockPos outgoingPos = ctl.outgoingPos();

        // Outgoing segment type and flume flag.
        AnchorSegmentType outgoingSegmentType = outgoing.getSegmentType();
        boolean flume = outgoing.isFlumeSection();
        // Cap an end that has no other connection.
        BlockPos otherEnd = c.other(outgoingPos);
        // An end touching at most this one connection is capped.
        boolean capStart = ClientTrackGraph
                .findConnectionsAt(outgoingPos).size() <= 1;
        boolean capEnd = ClientTrackGraph
                .findConnectionsAt(otherEnd).size() <= 1;
        float[] railColor = DyeColorTints.metallicFor(ClientTrackGraph.getColor(c));
        // Unpowered LSM fins render dim.
        float[] lsmFinColor = (outgoingSegmentType == AnchorSegmentType.LSM_LAUNCH
                && !com.privovo.mccoasters.track.SegmentPower.effectivePowered(
                        level, outgoingPos))
                ? LSM_FIN_UNPOWERED : LSM_FIN_POWERED;

        Vector3f mA = ctl.mA(), mB = ctl.mB();

        // The frame cache is looked up with all the control values, so moving or rotating an
        // anchor reaches it.
        SplineFrame.Cache frameCache = SplineCacheStore.get(c, pA, mA, pB, mB, qA, qB, scaleA, scaleB, SAMPLES_FULL);
        // Inverted track: roll frames 180°.
        if (ClientCoasterLayouts.invertedOf(c))
            frameCache = SplineFrame.rolled180(frameCache);
        com.privovo.mccoasters.math.SplineArcLength.LookupTable arc =
                com.privovo.mccoasters.math.SplineArcLength.build(pA, mA, pB, mB);

        // Single light value at the parameter midpoint t = 0.5, used where a per-arc ramp is not
        // applied, such as weirs and aprons.
        Vector3f midpoint = CubicHermiteSpline.position(pA, mA, pB, mB, 0.5f);
        BlockPos midBp = BlockPos.containing(midpoint.x, midpoint.y, midpoint.z);
        int packedLight = LevelRenderer.getLightColor(level, midBp);

        // AABB from 33 spline samples (t=0..1 step 1/32).
        double minX = Double.POSITIVE_INFINITY,  minY = minX,  minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY,  maxY = maxX,  maxZ = maxX;
        for (int i = 0; i <= SAMPLES_FULL; i++) {
            float t = i / (float) SAMPLES_FULL;
            Vector3f p = CubicHermiteSpline.position(pA, mA, pB, mB, t);
            if (p.x < minX) minX = p.x;
            if (p.x > maxX) maxX = p.x;
            if (p.y < minY) minY = p.y;
            if (p.y > maxY) maxY = p.y;
            if (p.z < minZ) minZ = p.z;
            if (p.z > maxZ) maxZ = p.z;
        }
        // Pad past the furthest geometry using this connection's own gauge.
        com.privovo.mccoasters.track.CoasterType aabbType = ClientCoasterLayouts.typeOf(c);
        double lateral;
        if (aabbType.style() == TrackStyle.WATER) {
            // Water channels are padded by the channel half width plus a margin scaled by the
            // gauge's tube size.
            lateral = TrackGeometry.waterChannelHalfWidth(aabbType.gauge())
                    + 0.06f * aabbType.gauge().tubeScale();
        } else if (flume) {
            lateral = TrackGeometry.waterCoasterChannelHalfWidth(aabbType.gauge())
                    + 0.06f * aabbType.gauge().tubeScale();
        } else {
            // Plain track is padded by the rail half offset plus 0.30.
            lateral = com.privovo.mccoasters.track.TrackGeometry.railHalfOffset(aabbType.gauge())
                    + 0.30;
        }
        // Flume cull box gets an extra 4 blocks of lateral margin.
        if (flume) lateral = Math.max(lateral, lateral + 4.0);
        // Pad is at least AABB_PAD; a rail half offset of 0.4 gives a lateral of 0.7 and a pad of
        // 1.0.
        double pad = Math.max(AABB_PAD, lateral + 0.30);
        AABB aabb = new AABB(minX - pad, minY - pad, minZ - pad,
                             maxX + pad, maxY + pad, maxZ + pad);

        // Flume caps only at ends where the flume doesn't continue.
        return new ConnectionGeom(c, pA, mA, pB, mB, qA, qB, scaleA, scaleB, frameCache, arc, railColor,
                lsmFinColor, packedLight, aabb, outgoingSegmentType, outgoingPos, capStart, capEnd,
                flume,
                flume && !flumeContinuesAt(level, c, outgoingPos),
                flume && !flumeContinuesAt(level, c, otherEnd));
    }

    /**
     * Returns null when the position holds no block entity or one of another type.
     */
    private static TrackAnchorBlockEntity anchorAt(ClientLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return (be instanceof TrackAnchorBlockEntity t) ? t : null;
    }
}
