// Stand-in for the host class com.mojang.brigadier.arguments.StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** String arguments. */
public final class StringArgumentType {
    private StringArgumentType() {}

    /** One word, or a double-quoted phrase. */
    public static ArgumentType<String> string() { return reader -> reader.readString(); }

    public static String getString(CommandContext<?> ctx, String name) { return ctx.getArgument(name, String.class); }
}
