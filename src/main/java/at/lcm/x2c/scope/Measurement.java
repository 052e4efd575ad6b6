package at.lcm.x2c.scope;

import java.util.EnumSet;
import java.util.Set;

public enum Measurement {

	SIGNAL_TYPE("Type") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			// The type is returned as its ordinal so it fits the numeric result; NaN when no type
			// could be determined, e.g. a varying signal without timestamps.
			SignalType type = analyze(time, values, first, last).type;
			return type == null ? Double.NaN : (double) type.ordinal();
		}

		@Override
		public String getUnit(String channelUnit) {
			return "";
		}

		@Override
		public String getText(double value) {
			// Rejects values that are not an ordinal of SignalType, so only results of SIGNAL_TYPE
			// map to a label.
			if (Double.isNaN(value) || value < 0 || value >= SignalType.values().length) {
				return null;
			}
			return SignalType.values()[(int) value].getLabel();
		}
	},

	MIN("Min") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			double result = Double.NaN;
			for (int i = first; i <= last; i++) {
				// NaN samples are skipped; a range of only NaN samples yields NaN.
				if (!Double.isNaN(values[i]) && (Double.isNaN(result) || values[i] < result)) {
					result = values[i];
				}
			}
			return result;
		}
	},

	MAX("Max") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			double result = Double.NaN;
			for (int i = first; i <= last; i++) {
				if (!Double.isNaN(values[i]) && (Double.isNaN(result) || values[i] > result)) {
					result = values[i];
				}
			}
			return result;
		}
	},

	PEAK_TO_PEAK("Pk-Pk") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			// NaN when the range holds no valid sample, since both operands are then NaN.
			return MAX.evaluate(time, values, first, last) - MIN.evaluate(time, values, first, last);
		}
	},

	MEAN("Mean") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			Analysis analysis = analyze(time, values, first, last);
			// For a periodic signal the span covers whole periods only, so a partial period does
			// not skew the result.
			return mean(values, analysis.spanFirst, analysis.spanLast);
		}
	},

	RMS("RMS") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			Analysis analysis = analyze(time, values, first, last);
			return rms(values, analysis.spanFirst, analysis.spanLast);
		}
	},

	STD_DEV("Std Dev") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			Analysis analysis = analyze(time, values, first, last);
			return stdDev(values, analysis.spanFirst, analysis.spanLast);
		}
	},

	FREQUENCY("Freq") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			double period = periodicEdges(time, values, first, last).getPeriod();
			// The period is in ms, so 1000 / period gives Hz, e.g. 20 ms gives 50 Hz; NaN unless
			// the signal is periodic.
			return 1000.0 / period;
		}

		@Override
		public String getUnit(String channelUnit) {
			return "Hz";
		}
	},

	PERIOD("Period") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			double period = periodicEdges(time, values, first, last).getPeriod();
			// Converts ms to s, e.g. 20 ms gives 0.02 s.
			return period / MILLISECONDS_PER_SECOND;
		}

		@Override
		public String getUnit(String channelUnit) {
			return "s";
		}
	},

	DUTY_CYCLE("Duty") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			// The duty cycle is a fraction, e.g. 0.25 is shown as 25 %.
			return periodicEdges(time, values, first, last).getDutyCycle() * PERCENT;
		}

		@Override
		public String getUnit(String channelUnit) {
			return "%";
		}
	};

	/**
	 * Edge detection uses this hysteresis band around the channel's mid-value,
	 * relative to its min/max range.
	 */
	static final double EDGE_HYSTERESIS = 0.2;
	private static final double MILLISECONDS_PER_SECOND = 1000.0;
	private static final double PERCENT = 100.0;
	/** A signal whose min/max range is below this fraction of its magnitude is DC. */
	static final double DC_TOLERANCE = 0.01;
	/** Allowed deviation between rising edge spacings for a signal to count as periodic. */
	static final double PERIOD_TOLERANCE = 0.05;
	/** Minimum number of complete periods required to recognize a periodic signal. */
	static final int MIN_PERIODS = 2;
	private static final String LIST_SEPARATOR = ",";

	public enum SignalType {
		DC("DC"),
		PERIODIC("Periodic"),
		OTHER("Other");

		private final String label;

		private SignalType(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	private final String label;

	private Measurement(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Computes this measurement over the samples between {@code from} and {@code to}
	 * (both inclusive, clamped to the valid sample range).
	 * 
	 * @param time   sample timestamps in ms, or {@code null}
	 * @param values sample values
	 * @param from   index of the first sample to evaluate (inclusive)
	 * @param to     index of the last sample to evaluate (inclusive)
	 * @return the computed value, or {@link Double#NaN} when it cannot be determined
	 */
	public double compute(double[] time, double[] values, int from, int to) {
		if (values == null) {
			return Double.NaN;
		}
		int first = Math.max(0, from);
		int last = Math.min(values.length - 1, to);
		if (first > last) {
			return Double.NaN;
		}
		// Timestamps are used only if they cover the last index; otherwise they are dropped and
		// time-based measurements return NaN.
		return evaluate(time != null && time.length > last ? time : null, values, first, last);
	}

	/**
	 * Computes this measurement over the samples between {@code from} and {@code to}
	 * without timestamps. Measurements that require timestamps return {@link Double#NaN}.
	 */
	public double compute(double[] values, int from, int to) {
		return compute(null, values, from, to);
	}

	abstract double evaluate(double[] time, double[] values, int first, int last);

	/** Rising edges of a signal, with hysteresis applied and sub-sample interpolated. */
	private static final class Edges {
		private int risingCount;
		/** Time of the first rising edge in ms (interpolated), or NaN. */
		private double firstRising = Double.NaN;
		/** Time of the last rising edge in ms (interpolated), or NaN. */
		private double lastRising = Double.NaN;
		/** Time spent above the switching level between the first and last rising edge. */
		private double highTime;
		/** Shortest/longest spacing between consecutive rising edges in ms. */
		private double shortestPeriod = Double.POSITIVE_INFINITY;
		private double longestPeriod = Double.NEGATIVE_INFINITY;

		/** Interpolated period in ms, NaN when fewer than {@link #MIN_PERIODS} rising edges. */
		double getPeriod() {
			// NaN also when all rising edges fall on the same time.
			if (risingCount < MIN_PERIODS || lastRising <= firstRising) {
				return Double.NaN;
			}
			// Averages over risingCount - 1 intervals, e.g. edges at 5, 25 and 45 ms give (45 - 5)
			// / 2 = 20 ms.
			return (lastRising - firstRising) / (risingCount - 1);
		}

		/** Fraction of the period spent above the switching level, NaN if unknown. */
		double getDutyCycle() {
			if (risingCount < MIN_PERIODS || lastRising <= firstRising) {
				return Double.NaN;
			}
			// highTime only holds pulses closed by a following rising edge, so it matches the span
			// from the first to the last rising edge.
			return highTime / (lastRising - firstRising);
		}
	}

	private static Edges findEdges(double[] time, double[] values, int first, int last) {
		Edges edges = new Edges();
		if (time == null) {
			return edges;
		}
		double min = MIN.evaluate(time, values, first, last);
		double max = MAX.evaluate(time, values, first, last);
		// A flat or all-NaN range has no edges.
		if (Double.isNaN(min) || max <= min) {
			return edges;
		}
		double level = (min + max) / 2.0;
		// E.g. min 0 and max 10 give level 5, band 1, so the state switches only above 6 or below
		// 4.
		double band = EDGE_HYSTERESIS / 2.0 * (max - min);
		double high = level + band;
		double low = level - band;

		Boolean state = null;
		double risingTime = Double.NaN;
		// Time spent above the switching level belonging to the currently open period.
		double pendingHighTime = Double.NaN;
		// Index of the last non-NaN sample, so interpolation bridges NaN gaps.
		int previous = -1;
		for (int i = first; i <= last; i++) {
			double value = values[i];
			if (Double.isNaN(value)) {
				continue;
			}
			// Only the first mid-level crossing after leaving a state is kept; the straddling
			// samples guarantee value != before in the division below.
			if (state != null && previous >= 0 && Double.isNaN(risingTime)) {
				double before = values[previous];
				boolean crossed = state ? before > level && value <= level : before < level && value >= level;
				if (crossed) {
					double fraction = (level - before) / (value - before);
					risingTime = time[previous] + fraction * (time[i] - time[previous]);
				}
			}
			if (state != null && (state ? value >= high : value <= low)) {
				// Still on the current level, a pending crossing is void.
				risingTime = Double.NaN;
			} else if ((state == null || !state) && value >= high) {
				// The first switch from the unknown start state is not counted as an edge, as its
				// crossing time is unknown.
				if (state != null && !Double.isNaN(risingTime)) {
					if (edges.risingCount == 0) {
						edges.firstRising = risingTime;
					} else {
						// The high time of the previous period is added only now that this edge
						// closes that period.
						edges.highTime += pendingHighTime;
						double period = risingTime - edges.lastRising;
						edges.shortestPeriod = Math.min(edges.shortestPeriod, period);
						edges.longestPeriod = Math.max(edges.longestPeriod, period);
					}
					edges.lastRising = risingTime;
					edges.risingCount++;
					// A pulse after the last rising edge stays pending and never counts.
					pendingHighTime = Double.NaN;
				}
				state = true;
				risingTime = Double.NaN;
			} else if ((state == null || state) && value <= low) {
				if (state != null && !Double.isNaN(risingTime) && edges.risingCount > 0) {
					// The crossing back down closes the pulse that started at the last rising edge.
					pendingHighTime = risingTime - edges.lastRising;
				}
				state = false;
				risingTime = Double.NaN;
			}
			previous = i;
		}
		return edges;
	}

	private static final class Analysis {
		private SignalType type;
		private Edges edges = new Edges();
		/** Sample range spanning complete periods; equals the requested range otherwise. */
		private int spanFirst;
		private int spanLast;
	}

	/**
	 * Type stays null when the range has no valid sample, or when a non-DC signal comes without
	 * timestamps.
	 */
	private static Analysis analyze(double[] time, double[] values, int first, int last) {
		Analysis analysis = new Analysis();
		analysis.spanFirst = first;
		analysis.spanLast = last;
		double min = MIN.evaluate(time, values, first, last);
		double max = MAX.evaluate(time, values, first, last);
		if (Double.isNaN(min)) {
			return analysis;
		}
		// Relative to magnitude, e.g. min 4.98 and max 5.02 give range 0.04 <= 0.0502, so DC; an
		// all-zero range is DC as well.
		if (max - min <= DC_TOLERANCE * Math.max(Math.abs(min), Math.abs(max))) {
			analysis.type = SignalType.DC;
			return analysis;
		}
		if (time == null) {
			return analysis;
		}
		Edges edges = findEdges(time, values, first, last);
		analysis.edges = edges;
		analysis.type = SignalType.OTHER;
		double period = edges.getPeriod();
		// At least MIN_PERIODS + 1 rising edges, i.e. MIN_PERIODS full periods.
		if (edges.risingCount >= MIN_PERIODS + 1 && !Double.isNaN(period)) {
			// last > first holds here: a single sample has zero range and was already classified
			// as DC.
			double sampleInterval = (time[last] - time[first]) / (last - first);
			// E.g. a 20 ms period sampled every 1 ms gives max(1, 2) = 2 ms.
			double tolerance = Math.max(PERIOD_TOLERANCE * period, 2.0 * sampleInterval);
			if (!(period - edges.shortestPeriod > tolerance) && !(edges.longestPeriod - period > tolerance)) {
				analysis.type = SignalType.PERIODIC;
				// Restrict periodic measurements to the span covering whole periods.
				int spanFirst = first;
				while (spanFirst <= last && time[spanFirst] < edges.firstRising) {
					spanFirst++;
				}
				int spanLast = last;
				// The span ends before the last rising edge, so it covers [firstRising,
				// lastRising).
				while (spanLast >= first && time[spanLast] >= edges.lastRising) {
					spanLast--;
				}
				// If no sample lies within the periods, the full requested range is kept.
				if (spanFirst <= spanLast) {
					analysis.spanFirst = spanFirst;
					analysis.spanLast = spanLast;
				}
			}
		}
		return analysis;
	}

	private static Edges periodicEdges(double[] time, double[] values, int first, int last) {
		Analysis analysis = analyze(time, values, first, last);
		// A non-periodic signal gets empty edges, so period and duty cycle come out as NaN.
		return analysis.type == SignalType.PERIODIC ? analysis.edges : new Edges();
	}

	private static double mean(double[] values, int first, int last) {
		double sum = 0.0;
		int count = 0;
		for (int i = first; i <= last; i++) {
			if (!Double.isNaN(values[i])) {
				sum += values[i];
				count++;
			}
		}
		return count == 0 ? Double.NaN : sum / count;
	}

	private static double rms(double[] values, int first, int last) {
		double sumOfSquares = 0.0;
		int count = 0;
		for (int i = first; i <= last; i++) {
			if (!Double.isNaN(values[i])) {
				sumOfSquares += values[i] * values[i];
				count++;
			}
		}
		return count == 0 ? Double.NaN : Math.sqrt(sumOfSquares / count);
	}

	private static double stdDev(double[] values, int first, int last) {
		double mean = mean(values, first, last);
		if (Double.isNaN(mean)) {
			return Double.NaN;
		}
		double sumOfSquares = 0.0;
		int count = 0;
		for (int i = first; i <= last; i++) {
			if (!Double.isNaN(values[i])) {
				double deviation = values[i] - mean;
				sumOfSquares += deviation * deviation;
				count++;
			}
		}
		// Divides by count, not count - 1; count is at least 1 because the mean was not NaN.
		return Math.sqrt(sumOfSquares / count);
	}

	/**
	 * Returns the unit of this measurement for the given channel unit.
	 * The default implementation reuses the channel unit.
	 */
	public String getUnit(String channelUnit) {
		return channelUnit == null ? "" : channelUnit;
	}

	/** Whether this measurement is restricted to whole periods of a periodic signal. */
	public boolean usesWholePeriods() {
		// Must match the measurements that evaluate on Analysis.spanFirst/spanLast.
		return this == MEAN || this == RMS || this == STD_DEV;
	}

	/** A measurement needs the signal type first, when its evaluation depends on it. */
	public boolean requiresSignalType() {
		return usesWholePeriods() || this == FREQUENCY || this == PERIOD || this == DUTY_CYCLE;
	}

	/**
	 * Closes the selection under measurement dependencies: results that depend on
	 * periodicity always require {@link #SIGNAL_TYPE} along.
	 */
	public static EnumSet<Measurement> withRequired(Set<Measurement> measurements) {
		EnumSet<Measurement> result = EnumSet.noneOf(Measurement.class);
		if (measurements == null) {
			return result;
		}
		// The caller's set is copied, so it is never modified.
		result.addAll(measurements);
		for (Measurement m : measurements) {
			if (m.requiresSignalType()) {
				result.add(SIGNAL_TYPE);
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the number of complete periods between the samples {@code from} and
	 * {@code to}. Zero unless the signal is classified as periodic.
	 */
	public static int getWholePeriods(double[] time, double[] values, int from, int to) {
		if (values == null) {
			return 0;
		}
		int first = Math.max(0, from);
		int last = Math.min(values.length - 1, to);
		if (first > last) {
			return 0;
		}
		double[] validTime = time != null && time.length > last ? time : null;
		Analysis analysis = analyze(validTime, values, first, last);
		// Complete periods are the intervals between rising edges.
		return analysis.type == SignalType.PERIODIC ? analysis.edges.risingCount - 1 : 0;
	}

	/**
	 * Returns a replacement for the numeric result, e.g. for an enum measurement,
	 * or {@code null} when the numeric result should be displayed.
	 */
	public String getText(double value) {
		return null;
	}

	/**
	 * Parses a comma separated list of measurement names and ignores unknown names.
	 * A {@code null} string selects all measurements.
	 */
	public static EnumSet<Measurement> parse(String names) {
		if (names == null) {
			return EnumSet.allOf(Measurement.class);
		}
		EnumSet<Measurement> selection = EnumSet.noneOf(Measurement.class);
		// Names are enum constant names as written by format, not labels, and matched
		// case-sensitively; an empty string gives an empty selection.
		for (String name : names.split(LIST_SEPARATOR)) {
			String trimmed = name.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			try {
				selection.add(valueOf(trimmed));
			} catch (IllegalArgumentException e) {
				// Unknown names are ignored.
			}
		}
		return selection;
	}

	public static String format(Set<Measurement> measurements) {
		StringBuilder text = new StringBuilder();
		if (measurements == null) {
			return "";
		}
		// Iterates in declaration order, so the output is stable regardless of the set's order.
		for (Measurement m : values()) {
			if (measurements.contains(m)) {
				if (text.length() > 0) {
					text.append(LIST_SEPARATOR);
				}
				text.append(m.name());
			}
		}
		return text.toString();
	}

}
