package com.privovo.mccoasters;

import com.privovo.mccoasters.entity.CoasterCarEntity;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Client-side indirection so common code never references client-only
 * classes at class-load time.
 *
 * Each slot is bound by the client at setup; while a slot is unbound its
 * call is a no-op (or returns false / null).
 */
public final class ClientHooks {
    /**
     * Every slot is null until bound. Each accessor checks for null, so common code may call them
     * on a dedicated server.
     */
    private static BooleanSupplier coasterToolHeld;
    private static BooleanSupplier placeableBlockHeld;
    private static CartPredicate cartPassThrough;
    private static Runnable openGuidebook;
    private static AnchorInsert anchorInsert;
    private static WrenchDispatch wrenchDispatch;
    private static Runnable openElementPlacer;
    private static java.util.function.Function<net.minecraft.core.BlockPos, com.privovo.mccoasters.entity.CartDesign> resolveCartDesign;
    private static java.util.function.Function<String, com.privovo.mccoasters.entity.CartDesign> resolveCartDesignByName;
    private static java.util.function.Predicate<net.minecraft.core.BlockPos> invertedLayout;

    private ClientHooks() {}

    /**
     * Binding again replaces the previous provider. Binding null restores the unbound no-op
     * behaviour.
     */
    public static void bindCoasterToolHeld(BooleanSupplier s) { coasterToolHeld = s; }
    public static void bindPlaceableBlockHeld(BooleanSupplier s) { placeableBlockHeld = s; }
    public static void bindCartPassThrough(CartPredicate p) { cartPassThrough = p; }
    public static void bindOpenGuidebook(Runnable r) { openGuidebook = r; }
    public static void bindAnchorInsert(AnchorInsert a) { anchorInsert = a; }
    public static void bindWrenchDispatch(WrenchDispatch w) { wrenchDispatch = w; }
    public static void bindOpenElementPlacer(Runnable r) { openElementPlacer = r; }
    public static void bindResolveCartDesign(
            java.util.function.Function<net.minecraft.core.BlockPos,
                    com.privovo.mccoasters.entity.CartDesign> f) { resolveCartDesign = f; }
    public static void bindResolveCartDesignByName(
            java.util.function.Function<String,
                    com.privovo.mccoasters.entity.CartDesign> f) { resolveCartDesignByName = f; }
    public static void bindInvertedLayout(java.util.function.Predicate<net.minecraft.core.BlockPos> p) {
        invertedLayout = p;
    }

    /** Returns true if the local player is holding a coaster tool. Returns
     *  false if no provider is bound. */
    public static boolean anyCoasterToolHeld() {
        return coasterToolHeld != null && coasterToolHeld.getAsBoolean();
    }

    /**
     * Returns true when the local player is holding a placeable block.
     * Returns false if no provider is bound.
     */
    public static boolean holdingPlaceableBlock() {
        return placeableBlockHeld != null && placeableBlockHeld.getAsBoolean();
    }

    /**
     * Returns true when the local client should let the given cart pass
     * through. Returns false if no provider is bound.
     */
    public static boolean cartShouldPassThrough(CoasterCarEntity cart) {
        return cartPassThrough != null && cartPassThrough.test(cart);
    }

    /** Opens the guidebook screen. No-op when not bound. */
    public static void openGuidebook() {
        if (openGuidebook != null) openGuidebook.run();
    }

    /** Tries to insert an anchor into the track the player is using the
     *  item on. Returns false when not bound. */
    public static boolean tryInsertAnchorOnSpline(UseOnContext ctx, Player player) {
        return anchorInsert != null && anchorInsert.tryInsert(ctx, player);
    }

    /** Forwards a wrench click at {@code pos} to the client. No-op when
     *  unbound. */
    public static void wrenchDispatch(Player player, BlockPos pos) {
        if (wrenchDispatch != null) wrenchDispatch.dispatch(player, pos);
    }

    /** Opens the element placer screen. No-op when unbound. */
    public static void openElementPlacer() {
        if (openElementPlacer != null) openElementPlacer.run();
    }

    /** The design of the coaster that owns the component at
     *  {@code layoutAnchor}, or null when unbound or none is known. */
    public static com.privovo.mccoasters.entity.CartDesign resolveCartDesign(
            net.minecraft.core.BlockPos layoutAnchor) {
        // Null can come from either an unbound slot or the bound function itself, so callers must
        // handle null either way.
        return resolveCartDesign == null ? null : resolveCartDesign.apply(layoutAnchor);
    }

    /** The client copy of a named design, or null when unbound or none is
     *  known. */
    public static com.privovo.mccoasters.entity.CartDesign resolveCartDesignByName(String name) {
        return resolveCartDesignByName == null ? null : resolveCartDesignByName.apply(name);
    }

    /** Whether the coaster that owns the component at
     *  {@code layoutAnchor} is stamped inverted on this client. */
    public static boolean isInvertedLayout(net.minecraft.core.BlockPos layoutAnchor) {
        // An unbound client treats every layout as not inverted.
        return invertedLayout != null && invertedLayout.test(layoutAnchor);
    }

    /**
     * These interfaces mention only common types, so declaring them here pulls in no client
     * classes.
     */
    @FunctionalInterface
    public interface CartPredicate {
        boolean test(CoasterCarEntity cart);
    }

    @FunctionalInterface
    public interface AnchorInsert {
        boolean tryInsert(UseOnContext ctx, Player player);
    }

    @FunctionalInterface
    public interface WrenchDispatch {
        void dispatch(Player player, BlockPos pos);
    }
}
