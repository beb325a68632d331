package com.alrilix.pigeon.util;

import java.util.Calendar;

/**
 * Distances between coordinates and pigeon fly times.
 */
public class RaceTimeCalculator {

	/** Mean earth radius in km. */
	private static final double EARTH_RADIUS = 6371.0;

	/**
	 * The calculator holds no state, so one shared instance serves every caller.
	 */
	private static final RaceTimeCalculator INSTANCE = new RaceTimeCalculator();

	public static RaceTimeCalculator getInstance() {
		return INSTANCE;
	}

	/**
	 * Great-circle distance in km between two points given in decimal degrees (haversine formula).
	 */
	public static double getDistance(double long1, double lat1, double long2, double lat2) {
		// One degree of latitude along a meridian comes out at about 111.2 km (2π × 6371 / 360).
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dPhi = phi2 - phi1;
		// The argument order is longitude then latitude, so swapping them gives wrong distances.
		double dLambda = Math.toRadians(long2 - long1);
		double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		// Rounding can push sqrt(a) just above 1 near antipodal points, and asin would then return
		// NaN.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	/**
	 * The time from departure to home. Null when it cannot be computed: a time is missing or
	 * unset (epoch 0), or home is not after departure. The race rules of this program have no
	 * night stop, so the whole span counts.
	 */
	public TimeLength calculatePigeonFlyTime(Calendar departure, Calendar home) {
		if (departure == null || home == null || departure.getTimeInMillis() == 0
				|| home.getTimeInMillis() == 0) {
			return null;
		}
		long millis = home.getTimeInMillis() - departure.getTimeInMillis();
		// Equal times also give null. Departure 06:00:00.000 and home 09:30:15.500 give 12,615,500
		// ms.
		return millis > 0 ? new TimeLength(millis) : null;
	}

	public static class TimeLength {

		private final long milliSeconds;

		public TimeLength(long milliSeconds) {
			this.milliSeconds = milliSeconds;
		}

		public long getMilliSeconds() {
			return milliSeconds;
		}

		/**
		 * Seconds with the milliseconds as fraction, so speeds keep their precision.
		 */
		public double getSeconds() {
			// 12,615,500 ms gives 12615.5 s.
			return milliSeconds / 1000.0;
		}
	}
}
