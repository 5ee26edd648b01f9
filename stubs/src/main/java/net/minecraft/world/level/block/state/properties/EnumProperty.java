// Stand-in for the host class net.minecraft.world.level.block.state.properties.EnumProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz, List<T> values) { super(name, clazz, values); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    /**
     * Lower-cases the constant's name instead of the game's serialized name.
     */
    @Override
    public String getName(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
