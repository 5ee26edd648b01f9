// Stand-in for the host class net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

/** A chat text: a literal or a translation key with its arguments, a style and appended parts. */
public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    /** The plain text: the literal, or the key with its arguments as {@code key(a, b)}, then the appended parts. */
    String getString();
}
