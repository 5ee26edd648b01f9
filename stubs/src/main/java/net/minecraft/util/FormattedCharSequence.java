// Stand-in for the host class net.minecraft.util.FormattedCharSequence.
package net.minecraft.util;

/** One laid-out line of text, as a font splits it. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** The plain characters of the line. */
    String text();
}
