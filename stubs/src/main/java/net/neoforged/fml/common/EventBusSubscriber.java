// Stand-in for the host class net.neoforged.fml.common.EventBusSubscriber.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

/**
 * Its static @SubscribeEvent methods are registered by the host on the named bus, when the program runs
 * as one of the given sides.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid();

    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    Bus bus() default Bus.GAME;

    /** The bus that takes the listeners: the game's, or the mod's own. */
    enum Bus {
        GAME,
        MOD
    }
}
