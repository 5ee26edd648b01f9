// Stand-in for the host class com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

/** Holds the command tree; parses a line along it and runs the command of the node it ends on. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = walk(root, reader, source, args);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /** The deepest node that the rest of the line leads to from node, or null when it leads nowhere. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // This stub tries children in the order they were added and keeps the first that leads to
        // a node; in Brigadier, a next word that matches a literal child means only that literal
        // is tried.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.getType() == null ? null : child.getType().parse(reader);
                if (child.getType() == null && !reader.readUnquotedString().equals(child.getName())) continue;
                if (reader.canRead() && reader.peek() != ' ') continue;
                Map<String, Object> sub = new HashMap<>(args);
                if (value != null) sub.put(child.getName(), value);
                CommandNode<S> end = walk(child, reader, source, sub);
                if (end != null) {
                    args.putAll(sub);
                    return end;
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        if (error != null) throw error;
        return null;
    }
}
