package com.privovo.mccoasters.track;

/**
 * The gauge of a track, with built-in presets.
 *
 * <p>{@link #widthScale}, {@link #tubeScale} and {@link #spineScale} scale the track's
 * cross-section; {@link #NARROW} is the 1.0 baseline.
 *
 * @param id          identifier of the gauge
 * @param widthScale  {@link #trackWidth()} multiplier
 * @param tubeScale   tube-thickness multiplier
 * @param spineScale  spine-extent multiplier
 */
public record TrackGauge(String id, float widthScale, float tubeScale, float spineScale) {

	/** Baseline scale. */
	public static final TrackGauge NARROW  = new TrackGauge("narrow",    1.0F, 1.0F, 1.0F);

	/**
	 * Width 0.6 × 2 = 1.2 blocks.
	 */
	public static final TrackGauge MEDIUM  = new TrackGauge("medium",    2.0F, 1.5F, 2.4F);

	/**
	 * Width 0.6 × 10/3 = 2.0 blocks, give or take float rounding.
	 */
	public static final TrackGauge WIDE    = new TrackGauge("wide",      10.0F / 3.0F, 2.0F, 3.6F);

	/**
	 * Same scales as NARROW. Record equality includes the id, so SINGLE and NARROW are never
	 * equal.
	 */
	public static final TrackGauge SINGLE   = new TrackGauge("single", 1.0F, 1.0F, 1.0F);

	/** Flume scale — 1.2× {@link #trackWidth}. */
	public static final TrackGauge FLUME = new TrackGauge("flume", 1.2F, 1.0F, 1.0F);

	/** Boat ride scale — 3.4× {@link #trackWidth}. */
	public static final TrackGauge BOAT  = new TrackGauge("boat",   3.4F, 1.0F, 1.0F);

	/** Rapids ride scale — 4.5× {@link #trackWidth}. */
	public static final TrackGauge RAPIDS = new TrackGauge("rapids", 4.5F, 1.0F, 1.0F);

	/** Water-coaster scale — 1.815× {@link #trackWidth}. */
	public static final TrackGauge WATER_COASTER = new TrackGauge("water_coaster", 1.815F, 1.2F, 1.6F);

	/** Rail-to-rail width in blocks: 0.6 scaled by {@link #widthScale}. */
	public float trackWidth() { return 0.6F * widthScale; }

}
