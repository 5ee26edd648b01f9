// Stand-in for the host class net.minecraft.world.InteractionResult.
package net.minecraft.world;

/** How a use went: SUCCESS/CONSUME took the action (SUCCESS on the client, CONSUME on the server), PASS did not. */
public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }

    public static InteractionResult sidedSuccess(boolean isClientSide) { return isClientSide ? SUCCESS : CONSUME; }
}
