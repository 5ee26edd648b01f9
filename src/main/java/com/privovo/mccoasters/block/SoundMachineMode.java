package com.privovo.mccoasters.block;

/**
 * Trigger mode for the sound-machine block. Determines what happens
 * on the block's off→on redstone edge:
 * <ul>
 *   <li>{@link #ONE_SHOT} — play the configured sound once at
 *       volume / pitch. The default.</li>
 *   <li>{@link #LOOP} — start a loop on every client in range; on the
 *       falling edge stop that same loop.</li>
 *   <li>{@link #MUSIC} — toggle a music loop onto a coaster car
 *       entity within the configured radius.</li>
 * </ul>
 */
public enum SoundMachineMode {
    /**
     * Declaration order sets the next() cycle. The names are also the saved form.
     */
    ONE_SHOT("mccoasters.sound_machine.mode.one_shot"),
    LOOP("mccoasters.sound_machine.mode.loop"),
    MUSIC("mccoasters.sound_machine.mode.music");

    private final String translationKey;

    SoundMachineMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    /** Cycle to the next enum value, wrapping at the end. */
    public SoundMachineMode next() {
        SoundMachineMode[] values = values();
        // Example: MUSIC (ordinal 2) gives (2 + 1) % 3 = 0, which is ONE_SHOT.
        return values[(ordinal() + 1) % values.length];
    }

    public static SoundMachineMode byName(String name, SoundMachineMode fallback) {
        try {
            // valueOf needs an exact, case-sensitive name match. Anything else returns the
            // fallback.
            return valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }
}
