package com.privovo.mccoasters.client;

import java.util.Collection;

import net.minecraft.core.BlockPos;

/**
 * Client-side state for the track-element placer item: the selected
 * element id and its parameters, a pending blueprint capture, and the
 * preview cost readout. {@code null} selection = "no element picked yet".
 */
public final class ClientElementPlacerState {
    private ClientElementPlacerState() {}

    // ---- element selection -----
    private static String elementId = null;
    /**
     * Starts as an empty array rather than null, so params() can always clone it.
     */
    private static float[] params = new float[0];

    public static boolean hasSelection() { return elementId != null; }
    public static String elementId() { return elementId; }
    /**
     * Returns a copy so callers cannot change the stored values. select clones as well, so the
     * caller's array stays separate. values must not be null.
     */
    public static float[] params() { return params.clone(); }

    public static void select(String id, float[] values) {
        elementId = id;
        params = values.clone();
    }

    public static void clear() {
        elementId = null;
        params = new float[0];
    }

    // ---- capture -------------------------------
    private static String captureName = null;
    private static BlockPos captureStart = null;
    /** True once the capture's request was sent, so its appearing in the
     *  synced list means it was accepted. */
    private static boolean captureSent = false;

    /** Arms a capture for {@code name}, resetting its start point and
     *  sent flag. */
    public static void armCapture(String name) {
        captureName = name;
        captureStart = null;
        captureSent = false;
    }

    public static boolean isCapturing() { return captureName != null; }
    public static String captureName() { return captureName; }
    public static BlockPos captureStart() { return captureStart; }
    /**
     * Stores an immutable copy, so a mutable position the caller reuses cannot move the start
     * point.
     */
    public static void setCaptureStart(BlockPos pos) { captureStart = pos == null ? null : pos.immutable(); }
    public static void markCaptureSent() { captureSent = true; }

    /** Called with each synced blueprint-name list; a sent capture whose name
     *  appears in it is finished. */
    public static void noteBlueprintsSynced(Collection<String> names) {
        // Requiring captureSent keeps a name that was already in the list before sending from
        // ending the capture early.
        if (captureName != null && captureSent && names.contains(captureName)) cancelCapture();
    }

    /** Ends a capture (saved or abandoned). */
    public static void cancelCapture() {
        captureName = null;
        captureStart = null;
        captureSent = false;
    }

    // ---- preview cost readout ------
    private static int previewAnchors = 0;
    private static int previewPieces = 0;

    public static void setPreviewCost(int anchors, int pieces) {
        previewAnchors = anchors;
        previewPieces = pieces;
    }

    public static void clearPreviewCost() { setPreviewCost(0, 0); }

    public static int previewAnchors() { return previewAnchors; }
    public static int previewPieces() { return previewPieces; }
}
