package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Builder for element geometry out of constant-radius arcs and straights.
 * Each primitive is walked in {@link #SUBSTEPS} substeps per step; an
 * anchor sample is recorded at every step boundary, plus extra samples
 * where the heartline drift changes quickly.
 *
 * With a non-zero {@link #heartline}, emitted anchors are offset from the
 * path by {@code heartline * (refUp - bankedUp)} and their tangents are
 * corrected by the resulting drift.
 */
public final class ElementPath {

    public static final float GRAVITY = 9.81f;

    /** Design speed used when none is given, m/s. */
    public static final float DEFAULT_DESIGN_SPEED = 15f;
    /** Floor on the design speed and on derived speeds. */
    private static final float MIN_SPEED = 4f;

    /** Substeps walked per requested step. */
    private static final int SUBSTEPS = 8;

    /** Largest arc angle covered by one step in {@link #arcSteps}. */
    private static final float MAX_ARC_STEP_DEG = 60f;

    /** Default heartline offset, blocks. */
    public static final float DEFAULT_HEARTLINE = 1.0f;

    /** Bank sentinel: keep the current bank unchanged. */
    public static final float HOLD = Float.NaN;

    private final Vector3f pos;
    private final Vector3f tan;
    /**
     * Rotated with every arc but never by bank; bankedUp derives from it.
     */
    private final Vector3f refUp; // path-local up, before the bank twist

    private final float entryY;
    private final float designSpeed;

    private float bank;        // roll about the tangent, relative to refUp
    private float bankRate;    // d(bank)/ds at the current substep
    private float heartline;

    /**
     * Total distance walked. It drives roll progress and the spacing of drift-forced samples.
     */
    private float arcLen;

    // explicit roll over an arc-length span, independent of the primitives' bank targets
    private boolean rolling;
    private float rollTotal, rollSpan, rollStart, rollBase;
    // primitive progress at which the last roll finished, or -1 if none finished in this primitive
    private float rollEndT = -1f;

    // per-segment track classification stamped onto every emitted anchor
    private AnchorSegmentType segType = AnchorSegmentType.NORMAL;
    /** Segment class of the element's entry connection. */
    private AnchorSegmentType entrySegType;
    private float entrySegSpeed;
    private float segSpeed;

    private final List<Sample> samples = new ArrayList<>();

    // drift and arc length at the previously emitted sample
    private Vector3f lastDrift = new Vector3f();
    private float lastEmitArcLen;
    private boolean lastWasAdaptive; // previous emission forced by the drift rule

    /**
     * Used only for straights, where omega is 0, so railDrift never reads it.
     */
    private static final Vector3f ZERO_AXIS = new Vector3f(0f, 1f, 0f);

    private static final float MAX_DRIFT_STEP = 0.7f;
    /**
     * Drift-forced samples are at least this far apart along the path, in blocks.
     */
    private static final float MIN_ANCHOR_ARC = 1.0f;

    /** No drift-forced samples are added once this many exist. */
    private static final int MAX_SAMPLES = 48;

    /** Largest heartline as a fraction of the tightest radius. */
    private static final float HEARTLINE_RADIUS_FRAC = 0.25f;

    public ElementPath(EntryFrame entry) {
        this(entry, DEFAULT_DESIGN_SPEED);
    }

    /**
     * @param designSpeed the speed the train is modelled to enter at,
     *                    m/s — feeds the speed and bank derivations
     */
    public ElementPath(EntryFrame entry, float designSpeed) {
        this.pos = new Vector3f(entry.pos());
        // forwardUnit and upUnit return new vectors, so this path can rotate tan and refUp in
        // place.
        this.tan = entry.forwardUnit();
        this.refUp = entry.upUnit();
        this.entryY = entry.pos().y;
        this.designSpeed = Math.max(MIN_SPEED, designSpeed);
        this.bank = 0f;
        this.heartline = 0f;
    }

    /** Sets the heartline offset; 0 (the default) emits the bare path. */
    public ElementPath heartline(float h) {
        this.heartline = Math.max(0f, h);
        return this;
    }

    /** As {@link #heartline(float)}, clamped to a fraction of {@code minRadius}. */
    public ElementPath heartline(float h, float minRadius) {
        return heartline(Math.min(Math.max(0f, h), HEARTLINE_RADIUS_FRAC * minRadius));
    }

    /** Current path position. */
    public Vector3f pos() { return new Vector3f(pos); }

    public Vector3f tangent() { return new Vector3f(tan); }
    public float bank() { return bank; }

    /** Net rise above the element's entry, m. */
    public float rise() { return pos.y - entryY; }

    /** Speed at {@code rise} m above the entry, floored at {@link #MIN_SPEED}. */
    public float speedAtHeight(float rise) {
        // Energy balance: v² = v0² − 2g·rise. At 15 m/s, rise 10 gives about 5.4 m/s; rise 12 goes
        // negative and floors at 4.
        float vSqr = designSpeed * designSpeed - 2f * GRAVITY * rise;
        return (float) Math.sqrt(Math.max(MIN_SPEED * MIN_SPEED, vSqr));
    }

    /**
     * The bank that balances the lateral acceleration of a
     * radius-{@code radius} arc at the current height's speed:
     * {@code tan(bank) = v²/(g·R)}, signed by {@code side} and capped at 70°.
     */
    public float derivedBank(float radius, float side) {
        float v = speedAtHeight(rise());
        // Radius floored at 0.5 to keep the divide finite.
        float lateral = v * v / (GRAVITY * Math.max(0.5f, radius));
        float ang = (float) Math.atan(lateral);
        float max = (float) Math.toRadians(70.0);
        // A side of 0 yields no bank.
        return Math.signum(side) * Math.min(max, ang);
    }

    /** Number of steps so that none covers more than {@link #MAX_ARC_STEP_DEG}. */
    public static int arcSteps(float angleRad) {
        float deg = (float) Math.abs(Math.toDegrees(angleRad));
        // 180° gives 3 steps, 120° gives 2 and 0° still gives 1.
        return Math.max(1, (int) Math.ceil(deg / MAX_ARC_STEP_DEG));
    }

    /** Constant-radius heading turn about the path-local up axis;
     *  {@code bankTarget} radians of roll (or {@link #HOLD}). */
    public ElementPath turn(float angle, float radius, int steps, float bankTarget) {
        return arc(angle, new Vector3f(refUp).negate(), radius, steps, bankTarget);
    }

    /** Constant-radius pitch about the path-local right axis. */
    public ElementPath pitch(float angle, float radius, int steps, float bankTarget) {
        return arc(angle, right(), radius, steps, bankTarget);
    }

    /** Straight run of {@code len} blocks. */
    public ElementPath straight(float len, int steps, float bankTarget) {
        float startBank = bank;
        rollEndT = -1f;
        // Each step is walked in SUBSTEPS pieces; k % SUBSTEPS == 0 marks a step boundary, so the
        // last substep always emits.
        int total = steps * SUBSTEPS;
        float dl = len / total;
        for (int k = 1; k <= total; k++) {
            pos.add(new Vector3f(tan).mul(dl));
            arcLen += dl;
            // Bank is eased across the whole primitive, not per step.
            setBank(startBank, bankTarget, k / (float) total, len);
            maybeEmit(ZERO_AXIS, 0f, (k % SUBSTEPS) == 0);
        }
        return this;
    }

    /**
     * Begin a roll of {@code totalAngle} over the next {@code spanLength}
     * blocks of arc length, eased with a smoothstep. While it runs it
     * overrides the primitives' bank targets.
     */
    public ElementPath beginRoll(float totalAngle, float spanLength) {
        this.rollTotal = totalAngle;
        // Floored so a zero span cannot divide by zero in setBank.
        this.rollSpan = Math.max(1e-3f, spanLength);
        this.rollStart = arcLen;
        this.rollBase = bank;
        this.rolling = true;
        return this;
    }

    private ElementPath arc(float angle, Vector3f axis, float radius, int steps, float bankTarget) {
        // Zero steps or a negligible angle emits nothing and leaves the state untouched.
        if (steps < 1 || Math.abs(angle) < 1e-6f) return this;

        Vector3f ax = new Vector3f(axis).normalize();
        // axis × tan points to the centre for a positive angle. Negating it for a negative angle
        // keeps the motion along tan either way.
        Vector3f centreDir = new Vector3f(ax).cross(tan).normalize();
        if (angle < 0) centreDir.negate();
        Vector3f centre = new Vector3f(pos).add(new Vector3f(centreDir).mul(radius));

        float startBank = bank;
        rollEndT = -1f;
        float moveLen = Math.abs(angle) * radius;
        // Signed curvature (1/radius); railDrift scales the heartline drift by it.
        float omega = Math.signum(angle) / Math.max(1e-4f, radius);
        int total = steps * SUBSTEPS;
        float d = angle / total;
        float ds = moveLen / total;
        for (int k = 1; k <= total; k++) {
            // Rotating about the centre keeps every substep exactly on the circle instead of
            // accumulating chord error.
            Vector3f off = new Vector3f(pos).sub(centre).rotateAxis(d, ax.x, ax.y, ax.z);
            pos.set(centre).add(off);
            // tan and refUp turn by the same step, which keeps them perpendicular; normalize trims
            // float creep.
            tan.rotateAxis(d, ax.x, ax.y, ax.z).normalize();
            refUp.rotateAxis(d, ax.x, ax.y, ax.z).normalize();
            arcLen += ds;
            setBank(startBank, bankTarget, k / (float) total, moveLen);
            maybeEmit(ax, omega, (k % SUBSTEPS) == 0);
        }
        return this;
    }

    private void setBank(float from, float to, float t, float moveLen) {
        // A HOLD target with no roll running keeps the bank and reports a zero rate.
        if (!rolling && Float.isNaN(to)) { bankRate = 0f; return; }
        if (rolling) {
            // Progress is measured in arc length, so a roll can span several primitives.
            float u = (arcLen - rollStart) / rollSpan;
            // Finishing snaps to the exact total, then hands control back to primitive targets.
            if (u >= 1f) {
                bank = rollBase + rollTotal;
                bankRate = 0f;
                rolling = false; // roll complete
                rollEndT = t;
                return;
            }
            u = Math.max(0f, u);
            bank = rollBase + rollTotal * smoothstep(u);
            bankRate = rollTotal * smoothstepRate(u) / rollSpan;
            return;
        }
        if (rollEndT >= 0f) {
            // A roll finished partway through this primitive: ease from its end value over the rest.
            from = rollBase + rollTotal;
            t = (t - rollEndT) / (1f - rollEndT);
            moveLen *= 1f - rollEndT;
        }
        bank = from + (to - from) * smoothstep(t);
        // d(bank)/ds: the smoothstep slope in t divided by the primitive length.
        bankRate = moveLen <= 1e-4f ? 0f : (to - from) * smoothstepRate(t) / moveLen;
    }

    /**
     * Eases 0 → 1 with zero slope at both ends, so banking starts and stops smoothly.
     */
    private static float smoothstep(float t) { return t * t * (3f - 2f * t); }

    /**
     * Derivative of smoothstep; it peaks at 1.5 when t is 0.5.
     */
    private static float smoothstepRate(float t) { return 6f * t * (1f - t); }

    private Vector3f right() {
        return new Vector3f(tan).cross(refUp).normalize();
    }

    private void maybeEmit(Vector3f axis, float omega, boolean atStepBoundary) {
        // Copies, because pos, tan and refUp keep mutating after this sample is stored.
        Sample candidate = new Sample(new Vector3f(pos), new Vector3f(tan),
                new Vector3f(refUp), bank, new Vector3f(axis), omega, bankRate,
                segType, segSpeed);
        // Between step boundaries, emit an extra sample when the heartline
        // drift has changed by at least MAX_DRIFT_STEP since the last one.
        boolean turned = false;
        // Drift samples only with a heartline, below MAX_SAMPLES, and at least MIN_ANCHOR_ARC past
        // the last emission.
        if (!atStepBoundary && heartline > 0
                && samples.size() < MAX_SAMPLES
                && arcLen - lastEmitArcLen >= MIN_ANCHOR_ARC) {
            turned = new Vector3f(railDrift(candidate)).sub(lastDrift).length() >= MAX_DRIFT_STEP;
        }
        if (!atStepBoundary && !turned) return;
        // Keeps step-boundary anchors, which are always emitted, from crowding a drift sample.
        if (atStepBoundary && lastWasAdaptive && !samples.isEmpty()
                && arcLen - lastEmitArcLen < MIN_ANCHOR_ARC) {
            // a drift-forced sample too close to this boundary is replaced by it
            samples.remove(samples.size() - 1);
        }
        samples.add(candidate);
        lastDrift = railDrift(candidate);
        lastEmitArcLen = arcLen;
        lastWasAdaptive = !atStepBoundary;
    }

    /** From here on, everything carries segment class {@code type}. */
    public ElementPath segment(AnchorSegmentType type, float speed) {
        this.segType = type;
        this.segSpeed = speed;
        return this;
    }

    /** As {@link #segment}, but also classifies the element's entry
     *  connection. */
    public ElementPath segmentFromEntry(AnchorSegmentType type, float speed) {
        this.entrySegType = type;
        this.entrySegSpeed = speed;
        return segment(type, speed);
    }

    public ElementResult result() {
        List<AnchorSpec> out = new ArrayList<>(samples.size());
        for (Sample s : samples) {
            out.add(new AnchorSpec(railPos(s),
                    ElementMath.orientation(railTangent(s), bankedUp(s)),
                    1f, s.segType(), s.segSpeed(), false));
        }
        ElementResult res = new ElementResult(out);
        return entrySegType == null ? res : res.withEntrySegment(entrySegType, entrySegSpeed);
    }

    /** Sample position shifted by the heartline offset. */
    private Vector3f railPos(Sample s) {
        if (heartline <= 0) return new Vector3f(s.pos());
        // At bank π, bankedUp = −refUp, so a heartline of 1 shifts the rail 2 blocks along refUp;
        // at bank 0 there is no shift.
        Vector3f offset = new Vector3f(s.refUp())
                .sub(bankedUp(s)).mul(heartline);
        return new Vector3f(s.pos()).add(offset);
    }

    private Vector3f railTangent(Sample s) {
        Vector3f t = new Vector3f(s.tan()).add(railDrift(s));
        // Falls back to the bare tangent if the drift cancels it.
        if (t.lengthSquared() < 1e-8f) return new Vector3f(s.tan());
        return t.normalize();
    }

    /** Rate of change of the heartline offset along the path. */
    private Vector3f railDrift(Sample s) {
        Vector3f drift = new Vector3f();
        if (heartline <= 0) return drift;
        Vector3f banked = bankedUp(s);
        // The offset turns with the arc at rate omega about the arc axis.
        if (Math.abs(s.omega()) > 1e-6f) {
            Vector3f diff = new Vector3f(s.refUp()).sub(banked);
            drift.add(new Vector3f(s.axis()).cross(diff).mul(heartline * s.omega()));
        }
        // A changing bank swings bankedUp about tan, and the offset moves the opposite way.
        if (Math.abs(s.bankRate()) > 1e-6f) {
            drift.sub(new Vector3f(s.tan()).cross(banked).mul(heartline * s.bankRate()));
        }
        return drift;
    }

    private static Vector3f bankedUp(Sample s) {
        return new Vector3f(s.refUp())
                .rotateAxis(s.bank(), s.tan().x, s.tan().y, s.tan().z)
                .normalize();
    }

    /** One recorded path state. */
    private record Sample(Vector3f pos, Vector3f tan, Vector3f refUp, float bank,
                          Vector3f axis, float omega, float bankRate,
                          AnchorSegmentType segType, float segSpeed) {}

}
