// Stand-in for the host class com.mojang.brigadier.exceptions.CommandSyntaxException.
package com.mojang.brigadier.exceptions;

/** A command line that cannot be parsed or run. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
