// Stand-in for the host class net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** A kind of entity: its factory, size and tracking settings. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, 0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(ItemEntity::new, 0.25F, 0.25F));

    /** Entity type tags read from data/<namespace>/tags/entity_type/<path>.json on the class path. */
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new HashMap<>();

    @Nullable
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(@Nullable EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    /** A new entity of this type in {@code level}, or null for a type that is not made by a factory (players). */
    @Nullable
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    public boolean is(TagKey<EntityType<?>> tag) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id != null && tagMembers(tag.location(), new HashSet<>()).contains(id);
    }

    /**
     * The game binds entity type tags from loaded data packs and refreshes them on reload; this
     * stub reads every matching class-path file once and caches the result for the rest of the
     * run.
     */
    private static synchronized Set<ResourceLocation> tagMembers(ResourceLocation tag, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> known = TAGS.get(tag);
        if (known != null) return known;
        Set<ResourceLocation> members = new HashSet<>();
        if (!visiting.add(tag)) return members;
        String path = "data/" + tag.getNamespace() + "/tags/entity_type/" + tag.getPath() + ".json";
        try {
            Enumeration<URL> files = EntityType.class.getClassLoader().getResources(path);
            while (files.hasMoreElements()) {
                try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) members.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        String entry = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (entry.startsWith("#")) members.addAll(tagMembers(ResourceLocation.parse(entry.substring(1)), visiting));
                        else members.add(ResourceLocation.parse(entry));
                    }
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read tag " + path, ex);
        }
        TAGS.put(tag, members);
        return members;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Category, tracking range and update interval do not matter here: the one client gets every entity each tick. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }

        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> clientTrackingRange(int chunks) { return this; }
        public Builder<T> updateInterval(int ticks) { return this; }

        public EntityType<T> build(String name) { return new EntityType<>(factory, width, height); }
    }
}
