// Stand-in for the host class net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The server's level. Besides the world it keeps the client level (Minecraft.getInstance().level of the same
 * dimension) a copy of itself, as the real server's packets would: changed blocks and their block entities' update
 * data at once, and after each tick the new entities (spawned there from their EntityType, with the same id, UUID
 * and synched data), their moves, synched data changes, passengers and removal. A client level that appears later
 * first gets the whole level.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Map<Entity, Tracked> tracked = new LinkedHashMap<>();
    @Nullable
    private ClientLevel mirroredClient;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Nullable
    public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }

    public Iterable<Entity> getAllEntities() { return entityList(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** The players whose clients have this entity (every player in the level, once the entity is paired). */
    public List<ServerPlayer> playersTracking(Entity entity) {
        Tracked t = tracked.get(entity);
        return t != null && t.paired ? players() : List.of();
    }

    /** One tick: game time, entities, block entities, then the clients get the changes. */
    public void tick(BooleanSupplier haveTime) {
        setGameTime(getGameTime() + 1);
        tickEntities();
        tickBlockEntities();
        syncEntities();
    }

    // ---- players ----

    public void addNewPlayer(ServerPlayer player) { super.addFreshEntity(player); }

    /** A player who joined starts tracking every entity already here. */
    public void startTrackingAll(ServerPlayer player) {
        for (Map.Entry<Entity, Tracked> e : List.copyOf(tracked.entrySet())) {
            if (e.getValue().paired) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e.getKey()));
        }
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        if (!(entity instanceof ServerPlayer)) tracked.put(entity, new Tracked());
        return true;
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        super.onEntityRemoved(entity);
        Tracked t = tracked.remove(entity);
        if (t != null && t.copy != null) t.copy.setRemoved(entity.getRemovalReason());
    }

    /** Pairs new entities with the client and the players, then sends moves, data and passengers. */
    private void syncEntities() {
        ClientLevel client = client();
        if (client != null) client.setGameTime(getGameTime());
        for (Map.Entry<Entity, Tracked> en : List.copyOf(tracked.entrySet())) {
            Entity e = en.getKey();
            Tracked t = en.getValue();
            if (e.isRemoved()) continue;
            if (!t.paired) {
                t.paired = true;
                if (client != null) t.copy = spawnCopy(client, e);
                t.sent(e);
                e.getEntityData().packDirty();
                for (ServerPlayer p : players()) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
                continue;
            }
            List<SynchedEntityData.DataValue<?>> dirty = e.getEntityData().packDirty();
            if (t.copy == null) continue;
            if (e.getX() != t.x || e.getY() != t.y || e.getZ() != t.z || e.getYRot() != t.yRot || e.getXRot() != t.xRot) {
                t.copy.lerpTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), 3);
            }
            if (!e.getDeltaMovement().equals(t.motion)) {
                Vec3 m = e.getDeltaMovement();
                t.copy.lerpMotion(m.x, m.y, m.z);
            }
            t.sent(e);
            if (dirty != null) t.copy.getEntityData().assignValues(dirty);
        }
        if (client != null) {
            for (Map.Entry<Entity, Tracked> en : tracked.entrySet()) {
                if (en.getValue().copy != null) syncPassengers(client, en.getKey(), en.getValue().copy);
            }
        }
    }

    private static Entity spawnCopy(ClientLevel client, Entity e) {
        Entity copy = e.getType().create(client);
        if (copy == null) return null;
        copy.setId(e.getId());
        copy.setUUID(e.getUUID());
        copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
        copy.setDeltaMovement(e.getDeltaMovement());
        client.addFreshEntity(copy);
        List<SynchedEntityData.DataValue<?>> data = e.getEntityData().getNonDefaultValues();
        if (data != null) copy.getEntityData().assignValues(data);
        return copy;
    }

    /** Makes the copy's passengers the client twins of the entity's passengers. */
    private void syncPassengers(ClientLevel client, Entity e, Entity copy) {
        List<Entity> want = new ArrayList<>();
        for (Entity p : e.getPassengers()) {
            Entity twin = p instanceof ServerPlayer sp ? clientPlayerOf(sp)
                    : tracked.containsKey(p) ? tracked.get(p).copy : null;
            if (twin != null) want.add(twin);
        }
        for (Entity p : copy.getPassengers()) if (!want.contains(p)) p.stopRiding();
        for (Entity p : want) if (p.getVehicle() != copy) p.startRiding(copy, true);
    }

    @Nullable
    static Player clientPlayerOf(ServerPlayer player) {
        Player local = Minecraft.getInstance().player;
        return local != null && local.getUUID().equals(player.getUUID()) ? local : null;
    }

    /** The client level of this dimension, after giving it the whole level if it is new. */
    @Nullable
    private ClientLevel client() {
        ClientLevel cl = Minecraft.getInstance().level;
        if (cl == null || !cl.dimension().equals(dimension())) return null;
        if (cl != mirroredClient) {
            mirroredClient = cl;
            for (Map.Entry<Long, BlockState> b : blocks.entrySet()) cl.setBlock(BlockPos.of(b.getKey()), b.getValue(), Block.UPDATE_CLIENTS);
            for (BlockEntity be : blockEntities.values()) {
                BlockEntity copy = cl.getBlockEntity(be.getBlockPos());
                if (copy != null) copy.handleUpdateTag(be.getUpdateTag(registryAccess()), cl.registryAccess());
            }
            for (Map.Entry<Entity, Tracked> en : tracked.entrySet()) {
                if (en.getValue().paired) en.getValue().copy = spawnCopy(cl, en.getKey());
            }
        }
        return cl;
    }

    // ---- blocks ----

    /** Copies the block to the client level, with the block entity's update packet. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        ClientLevel cl = client();
        if (cl == null) return;
        cl.setBlock(pos, getBlockState(pos), Block.UPDATE_CLIENTS);
        BlockEntity be = getBlockEntity(pos);
        BlockEntity copy = cl.getBlockEntity(pos);
        if (be == null || copy == null) return;
        Packet<?> packet = be.getUpdatePacket();
        if (packet instanceof ClientboundBlockEntityDataPacket data && !data.getTag().isEmpty()) {
            copy.loadWithComponents(data.getTag(), cl.registryAccess());
        }
    }

    // ---- sounds and particles: heard and seen on the client ----

    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        ClientLevel cl = client();
        if (cl == null) return;
        if (except instanceof ServerPlayer sp && clientPlayerOf(sp) != null) return;
        cl.playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** Shows particles to the players' clients; returns how many players were sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        ClientLevel cl = client();
        if (cl == null) return 0;
        for (int i = 0; i < count; i++) cl.addParticle(particle, x, y, z, dx * speed, dy * speed, dz * speed);
        return (int) players().stream().filter(p -> clientPlayerOf(p) != null).count();
    }

    /** What the client last got of an entity. */
    private static final class Tracked {
        boolean paired;
        @Nullable Entity copy;
        double x, y, z;
        float yRot, xRot;
        Vec3 motion = Vec3.ZERO;

        void sent(Entity e) {
            x = e.getX();
            y = e.getY();
            z = e.getZ();
            yRot = e.getYRot();
            xRot = e.getXRot();
            motion = e.getDeltaMovement();
        }
    }
}
