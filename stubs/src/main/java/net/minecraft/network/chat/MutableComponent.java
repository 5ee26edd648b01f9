// Stand-in for the host class net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A component that can be styled and appended to. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /**
     * Replaces the whole style; the game's withStyle(Style) instead lays the given style over the
     * current one, keeping fields the new style leaves null.
     */
    public MutableComponent withStyle(Style s) {
        style = s;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return withStyle(op.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        if (literal != null) {
            sb.append(literal);
        } else {
            sb.append(key);
            if (args.length > 0) {
                sb.append('(');
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
                }
                sb.append(')');
            }
        }
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && Objects.equals(literal, m.literal)
                && Objects.equals(key, m.key) && Arrays.equals(args, m.args)
                && style.equals(m.style) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings); }

    @Override
    public String toString() { return getString(); }
}
