// Stand-in for the host class net.minecraft.world.level.Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A world: block states and block entities by position, entities by id and UUID, game time, and redstone read
 * from the neighbours' signals. Unset cells are air. The server and the client level both extend it.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
            ResourceLocation.withDefaultNamespace("overworld"));
    private static final Direction[] UPDATE_ORDER =
            {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    @Override public boolean isClientSide() { return isClientSide; }
    public LevelLightEngine getLightEngine() { return lightEngine; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { this.gameTime = time; }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    /** The stand-in's world has no chunks to unload: every position is loaded. */
    public boolean isLoaded(BlockPos pos) { return true; }

    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Stores the state. On the server the old block's onRemove and the new one's onPlace run, an EntityBlock gets
     * its block entity, neighbours are told (neighborChanged with UPDATE_NEIGHBORS, updateShape unless
     * UPDATE_KNOWN_SHAPE), and with UPDATE_CLIENTS the change is sent on by sendBlockUpdated.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        BlockEntity be = blockEntities.get(key);
        if (be != null && old.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            be = null;
        }
        if (state.getBlock() instanceof EntityBlock eb) {
            if (be == null) {
                BlockEntity fresh = eb.newBlockEntity(pos, state);
                if (fresh != null) setBlockEntity(fresh);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if (!isClientSide && (flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        if (!isClientSide && (flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction dir : UPDATE_ORDER) {
                BlockPos np = pos.relative(dir);
                BlockState ns = getBlockState(np);
                BlockState updated = ns.updateShape(dir.getOpposite(), state, this, np, pos);
                if (updated != ns) setBlock(np, updated, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(),
                Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Tells the clients about a changed block; the server level sends it to the client level. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Calls neighborChanged on the six neighbours of {@code pos}. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction dir : UPDATE_ORDER) {
            BlockPos np = pos.relative(dir);
            getBlockState(np).handleNeighborChanged(this, np, block, pos, false);
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}

    // ---- block entities ----

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockEntity old = blockEntities.put(pos.asLong(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** Every block entity in the level, in the order they were set. */
    public List<BlockEntity> blockEntityList() { return new ArrayList<>(blockEntities.values()); }

    /** Runs the ticker each block hands out for its block entity (server or client ticker by side). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // ---- redstone ----

    /** The power that the block at {@code pos} gives towards {@code dir}; a conductor also passes on direct power. */
    public int getSignal(BlockPos pos, Direction dir) {
        BlockState state = getBlockState(pos);
        int own = state.getSignal(this, pos, dir);
        return state.isRedstoneConductor(this, pos) ? Math.max(own, getDirectSignalTo(pos)) : own;
    }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction dir : Direction.values()) {
            BlockPos np = pos.relative(dir);
            best = Math.max(best, getBlockState(np).getDirectSignal(this, np, dir));
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) { return getBestNeighborSignal(pos) > 0; }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction dir : Direction.values()) best = Math.max(best, getSignal(pos.relative(dir), dir));
        return best;
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Called by Entity.setRemoved: the entity leaves the level. */
    public void onEntityRemoved(Entity entity) {
        if (entities.get(entity.getId()) == entity) {
            entities.remove(entity.getId());
            entitiesByUuid.remove(entity.getUUID());
        }
    }

    @Nullable
    public Entity getEntity(int id) { return entities.get(id); }

    /** Every entity in the level, in the order they were added. */
    public List<Entity> entityList() { return new ArrayList<>(entities.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** Whether the box is free of block collision shapes. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        for (int x = Mth.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = Mth.floor(box.minY) - 1; y < Math.ceil(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB b : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                        if (b.move(x, y, z).intersects(box)) return false;
                    }
                }
        return true;
    }

    /**
     * Ticks every entity that rides nothing, then its passengers, each between EntityTickEvent.Pre and .Post
     * (a cancelled Pre skips the tick).
     */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved() && !e.isPassenger()) tickEntity(e, null);
        }
    }

    private void tickEntity(Entity e, @Nullable Entity vehicle) {
        if (vehicle != null && (e.isRemoved() || e.getVehicle() != vehicle)) {
            e.stopRiding();
            return;
        }
        e.setOldPosAndRot();
        e.tickCount++;
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
            if (vehicle == null) e.tick(); else e.rideTick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        for (Entity passenger : List.copyOf(e.getPassengers())) tickEntity(passenger, e);
    }

    // ---- sounds and particles (heard and seen only on a client) ----

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {}

    /** A sound only this side hears (the client level plays it). */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
