package com.privovo.mccoasters.track;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The track kinds, each defined by two attributes: the rail's
 * {@linkplain TrackGauge gauge} and the track's {@linkplain TrackStyle style}.
 * Every existing combination is a variant here; {@code NARROW_SKELETON} is the
 * default.
 *
 * <p>Combinations without a variant resolve to {@link #DEFAULT} via
 * {@link #of}, so {@link #withGauge} and {@link #withStyle} always yield a
 * real variant.
 */
public enum CoasterType {
	/**
	 * Each gauge/style pair appears at most once in this list, so of() has a single possible
	 * match. Ordinals are never sent, because the stream codec uses names.
	 */
	NARROW_SKELETON(TrackGauge.NARROW, TrackStyle.SKELETON),
	NARROW_TRIANGLE(TrackGauge.NARROW, TrackStyle.TRIANGLE),
	NARROW_BOX(TrackGauge.NARROW, TrackStyle.BOX),
	NARROW_WOODEN(TrackGauge.NARROW, TrackStyle.WOODEN),
	MEDIUM_SKELETON(TrackGauge.MEDIUM, TrackStyle.SKELETON),
	MEDIUM_TRIANGLE(TrackGauge.MEDIUM, TrackStyle.TRIANGLE),
	MEDIUM_BOX(TrackGauge.MEDIUM, TrackStyle.BOX),
	MEDIUM_WOODEN(TrackGauge.MEDIUM, TrackStyle.WOODEN),
	WIDE_SKELETON(TrackGauge.WIDE, TrackStyle.SKELETON),
	WIDE_TRIANGLE(TrackGauge.WIDE, TrackStyle.TRIANGLE),
	WIDE_BOX(TrackGauge.WIDE, TrackStyle.BOX),
	WIDE_WOODEN(TrackGauge.WIDE, TrackStyle.WOODEN),
	NARROW_IBOX(TrackGauge.NARROW, TrackStyle.IBOX),
	MEDIUM_IBOX(TrackGauge.MEDIUM, TrackStyle.IBOX),
	WIDE_IBOX(TrackGauge.WIDE, TrackStyle.IBOX),
	NARROW_SQUARE(TrackGauge.NARROW, TrackStyle.SQUARE),
	MEDIUM_SQUARE(TrackGauge.MEDIUM, TrackStyle.SQUARE),
	WIDE_SQUARE(TrackGauge.WIDE, TrackStyle.SQUARE),
	NARROW_SIMPLE(TrackGauge.NARROW, TrackStyle.SIMPLE),
	MEDIUM_SIMPLE(TrackGauge.MEDIUM, TrackStyle.SIMPLE),
	WIDE_SIMPLE(TrackGauge.WIDE, TrackStyle.SIMPLE),
	SINGLE_RAIL(TrackGauge.SINGLE, TrackStyle.SINGLE_RAIL),
	FLUME(TrackGauge.FLUME, TrackStyle.WATER),
	BOAT(TrackGauge.BOAT, TrackStyle.WATER),
	RAPIDS(TrackGauge.RAPIDS, TrackStyle.WATER),
	WATER_COASTER(TrackGauge.WATER_COASTER, TrackStyle.WATER_COASTER);

	public static final CoasterType DEFAULT = NARROW_SKELETON;

	/** The single rail plus the water rides. */
	public static final CoasterType[] SPECIALS = {SINGLE_RAIL, FLUME, BOAT, RAPIDS, WATER_COASTER};

	/** The flume, boat and rapids rides plus the Water Coaster. */
	public static final CoasterType[] WATER_RIDES = {FLUME, BOAT, RAPIDS, WATER_COASTER};

	/**
	 * The name is sent rather than the ordinal, so reordering variants keeps the wire format. A
	 * name the receiver doesn't know decodes to DEFAULT instead of failing.
	 */
	public static final StreamCodec<ByteBuf, CoasterType> STREAM_CODEC =
			ByteBufCodecs.STRING_UTF8.map(
					name -> byName(name, DEFAULT),
					CoasterType::serializedName);

	private final TrackGauge gauge;
	private final TrackStyle style;

	CoasterType(TrackGauge gauge, TrackStyle style) {
		this.gauge = gauge;
		this.style = style;
	}

	public TrackGauge gauge() {
		return gauge;
	}

	public TrackStyle style() {
		return style;
	}

	public boolean isSpecial() {
		// Linear scan of SPECIALS: true only for SINGLE_RAIL, FLUME, BOAT, RAPIDS and
		// WATER_COASTER.
		for (CoasterType t : SPECIALS) if (t == this) return true;
		return false;
	}

	/** True for variants whose style belongs to the water family. */
	public boolean isWater() {
		return style.isWaterFamily();
	}

	/** True for everything whose style is not in the water family. */
	public boolean structureSelectable() {
		return !style.isWaterFamily();
	}

	/**
	 * The variant for a gauge/style combination, or {@link #DEFAULT} when no
	 * variant has that combination.
	 */
	public static CoasterType of(TrackGauge gauge, TrackStyle style) {
		for (CoasterType t : values()) {
			// Gauges are compared with equals(), styles by identity.
			if (t.gauge.equals(gauge) && t.style == style) return t;
		}
		return DEFAULT;
	}

	/** This track at another gauge; combinations without a variant land on the default, as {@link #of} decides. */
	public CoasterType withGauge(TrackGauge g) {
		// Example: FLUME.withGauge(TrackGauge.NARROW) finds no narrow WATER variant and returns
		// NARROW_SKELETON, not a narrow water ride.
		return of(g, style);
	}

	/** This track in another style, at the same gauge. */
	public CoasterType withStyle(TrackStyle s) {
		// Example: SINGLE_RAIL.withStyle(TrackStyle.BOX) has no SINGLE-gauge box variant, so it
		// yields DEFAULT.
		return of(gauge, s);
	}

	/** Lower-case name used for serialization: {@code narrow_skeleton}, {@code single_rail}, ... */
	public String serializedName() {
		// Locale.ROOT keeps the names independent of the default locale, where a rule like Turkish
		// casing of "I" would change "WIDE_SIMPLE".
		return name().toLowerCase(Locale.ROOT);
	}

	/** Translation key for this variant: {@code mccoasters.coaster_type.<name>}. */
	public String translationKey() {
		return "mccoasters.coaster_type." + serializedName();
	}

	/**
	 * Resolves a serialized name back to its type, returning {@code fallback}
	 * for null or unknown values. A few legacy names are accepted as aliases
	 * of the skeleton variants.
	 */
	public static CoasterType byName(String s, CoasterType fallback) {
		if (s == null) return fallback;
		// Aliases are checked before the name scan and match case-sensitively. Both "medium_wing"
		// and "medium_inverted" become MEDIUM_SKELETON.
		switch (s) {
			// Legacy aliases.
			case "standard_narrow": return NARROW_SKELETON;
			case "standard_medium": return MEDIUM_SKELETON;
			case "standard_wide": return WIDE_SKELETON;
			case "medium_wing":
			case "medium_inverted": return MEDIUM_SKELETON;
			default:
				for (CoasterType t : values()) {
					if (t.serializedName().equals(s)) return t;
				}
				return fallback;
		}
	}
}
