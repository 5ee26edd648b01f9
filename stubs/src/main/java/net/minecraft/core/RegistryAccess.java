// Stand-in for the host class net.minecraft.core.RegistryAccess.
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * The registries of a world: the built-in ones, and the data-driven ones whose entries are read on
 * first look-up from {@code data/<namespace>/<registry>/<path>.json} on the class path.
 */
public class RegistryAccess implements HolderLookup.Provider {
    /**
     * Damage types are decoded from message_id and exhaustion only; Minecraft's also reads
     * scaling, effects and death message type.
     */
    private static final Map<ResourceLocation, Function<JsonObject, ?>> DATA_DRIVEN = Map.of(
            Registries.DAMAGE_TYPE.location(),
            j -> new DamageType(j.get("message_id").getAsString(), j.get("exhaustion").getAsFloat()));

    private final Map<ResourceLocation, Registry<?>> data = new HashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> r = BuiltInRegistries.REGISTRY.get(key.location());
        if (r == null) r = data.computeIfAbsent(key.location(), id -> dataRegistry((ResourceKey) key));
        return (Registry<T>) r;
    }

    private static <T> Registry<T> dataRegistry(ResourceKey<Registry<T>> key) {
        @SuppressWarnings("unchecked")
        Function<JsonObject, T> decoder = (Function<JsonObject, T>) DATA_DRIVEN.get(key.location());
        if (decoder == null) throw new IllegalStateException("Missing registry: " + key.location());
        // Its keySet and getKey see only ids looked up so far; Minecraft's registry holds every
        // data pack entry once loaded.
        return new Registry<>(key) {
            @Override
            public T get(ResourceLocation id) {
                T v = super.get(id);
                if (v != null) return v;
                String path = "data/" + id.getNamespace() + "/" + key.location().getPath() + "/" + id.getPath() + ".json";
                try (InputStream in = RegistryAccess.class.getClassLoader().getResourceAsStream(path)) {
                    if (in == null) return null;
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    return Registry.register(this, id, decoder.apply(json));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException("Cannot read " + path, e);
                }
            }
        };
    }
}
