package oz.zomg.fileaxy.core.file;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy._common.util.Util;

/**
 * Global singleton to host ranges of value for <code>Regfi</code> / <code>ContentAccess</code>
 * attributes.
 * 
 */
public class TheFileRanger implements Design.Singleton {
	
	/** Epochs later than twelve days past the run epoch are not considered reasonable. */
	private static final long _NEWEST_REASONABLE_EPOCH = TimeUtil.RAN_EPOCH_MILLISEC + 1036800000l;
	
	/** Sentinel value of a cached delta to prompt recomputation. */
	private static final double _RECOMPUTE = -0.0d;
	
	/** Number of bits in file modification epoch inferred to be useful. */
	private static final int _AGE_MUNGE = 26; // 2^26 is 67108864 (adjustment of milliseconds)
	
	/** Number of bits in file size inferred to be useful. */
	private static final int _SIZE_MUNGE = 4; // 2^4 is 16 (convenient power of two)
	
	/**
	 * Colour by relative age: index 0 is for the oldest known file, and the last index (303 of 304
	 * entries) is for the newest.
	 */
	private static final Color[] _AGE_COLORS;
	
	static {
		// Ramp from dark toward light, 256 steps.
		List<Color> workColors = new ArrayList<>(256 + 48);
		// The first 256 entries ramp from (2/3, 0.5, 0) up to white, and the next 48 step from
		// white to (2/3, 0.8, 1). _getRelativeColor scales by the array length, so changing either
		// count needs no other edit.
		for (int i = 0; i < 256; i++) {
			workColors.add(new Color(
					2f / 3f + i / 255f * (1f / 3f),
					0.5f + i / 255f * 0.5f,
					i / 255f
					));
		}
		// Then stepping from white toward blue over 48 discrete steps.
		for (int i = 0; i < 48; i++) {
			workColors.add(new Color(
					1f - i / 47f * (1f / 3f), 
					1f - i / 47f * 0.2f, 
					1f));
		}
		_AGE_COLORS = Util.createArray(Color.class, workColors); 
	}
	
	/**
	 * The Singleton.
	 */
	public static final TheFileRanger INSTANCE = new TheFileRanger();

	/** The date and time of the oldest file. */
	private volatile long vOldestEpochMs = Long.MAX_VALUE;
	
	/** The date and time of the newest file. */
	private volatile long vNewestEpochMs = Long.MIN_VALUE;
	
	/** The size of the largest file. */
	private volatile long vLargestFileSize = Long.MIN_VALUE;
	
	/** The size of the smallest file. */
	private volatile long vSmallestFileSize = Long.MAX_VALUE;
	
	/** Cache age delta. */
	private volatile double vAgeDelta = _RECOMPUTE;
	
	/** Cache size delta. */
	private volatile double vSizeDelta = _RECOMPUTE;
	
	/**
	 * Private constructor is singleton.
	 */
	private TheFileRanger() { }

	/**
	 * Reinitialize.
	 */
	public synchronized void reset() {
		// These are exactly the sentinels hasAnyRangeEstablished tests for, so all four must be
		// reset together for it to report false again.
		vOldestEpochMs = Long.MAX_VALUE;
		vNewestEpochMs = Long.MIN_VALUE;
		vLargestFileSize = Long.MIN_VALUE;
		vSmallestFileSize = Long.MAX_VALUE;
		vAgeDelta = _RECOMPUTE;
		vSizeDelta = _RECOMPUTE;
	}
	
	/**
	 * Adjust range of known epochs and sizes.
	 * 
	 * @param epochMillisec potential new epoch
	 * @param fileSize potential new file size
	 */
	public synchronized void adjustRange(final long epochMillisec, final long fileSize) {
		// An epoch at or before the floor used in getRelativeColor, or later than twelve days past
		// the run, leaves the age range untouched. The size is still recorded below.
		if (epochMillisec > 347_133_600_000L && epochMillisec < _NEWEST_REASONABLE_EPOCH) {
			boolean isDeltaChanged = false;
			if (epochMillisec < vOldestEpochMs) {
				vOldestEpochMs = epochMillisec;
				isDeltaChanged = true;
			}
			if (epochMillisec > vNewestEpochMs) {
				vNewestEpochMs = epochMillisec;
				isDeltaChanged = true;
			}
			if (isDeltaChanged) {
				vAgeDelta = _RECOMPUTE;
			}
		}
		boolean isDeltaChanged = false;
		if (fileSize > vLargestFileSize) {
			vLargestFileSize = fileSize;
			isDeltaChanged = true;
		}
		// A negative size never becomes the smallest.
		if (fileSize < vSmallestFileSize && fileSize >= 0) {
			vSmallestFileSize = fileSize;
			isDeltaChanged = true;
		}
		if (isDeltaChanged) {
			vSizeDelta = _RECOMPUTE;
		}
	}
	
	/**
	 * Whether any range data available.
	 * 
	 * @return whether any age or size information available
	 */
	public synchronized boolean hasAnyRangeEstablished() {
		// This is true as soon as any single bound leaves its sentinel, so one of the two ranges
		// may still be unset.
		return vOldestEpochMs != Long.MAX_VALUE 
				|| vNewestEpochMs != Long.MIN_VALUE 
				|| vLargestFileSize != Long.MIN_VALUE 
				|| vSmallestFileSize != Long.MAX_VALUE;
	}
	
	/**
	 * Get oldest epoch in milliseconds.
	 * 
	 * @return oldest epoch, or <code>Long.MAX_VALUE</code> if unknown
	 */
	public long getOldestEpochMillisec() {
		// Getters read volatile fields without the lock, so two getters called in a row may see
		// bounds from different updates.
		return vOldestEpochMs;
	}

	/**
	 * Get newest epoch in milliseconds.
	 * 
	 * @return newest epoch, or <code>Long.MIN_VALUE</code> if unknown
	 */
	public long getNewestEpochMillisec() {
		return vNewestEpochMs;
	}
	
	/**
	 * Get highest file size in bytes.
	 * 
	 * @return largest size, or <code>Long.MIN_VALUE</code> if unknown
	 */
	public long getLargestFileSize() {
		return vLargestFileSize;
	}
	
	/**
	 * Get lowest file size in bytes.
	 * 
	 * @return smallest size, or <code>Long.MAX_VALUE</code> if unknown
	 */
	public long getSmallestFileSize() {
		return vSmallestFileSize;
	}


	// 
	// INTERNALS
	// 
	
	/**
	 * The scaling factor to approximate file age.
	 * <p>
	 * Even if doesn't generate a valid delta value, still compute it!
	 * 
	 * @return a delta of scaled values
	 */
	private synchronized double _getAgeDelta() {
		// In Java -0.0 == 0.0 holds, so a computed delta of zero also counts as stale and is
		// recomputed on every call.
		if (vAgeDelta == _RECOMPUTE) {
			// Epochs are compared in units of 2^26 ms (about 18.6 hours). For example, an oldest
			// bound at unit 100 and a newest at unit 110 give a delta of 10.
			vAgeDelta = (vNewestEpochMs >> _AGE_MUNGE) - (vOldestEpochMs >> _AGE_MUNGE);
		}
		return vAgeDelta;
	}
	
	/**
	 * The scaling factor to approximate file size.
	 * <p>
	 * Even if doesn't generate a valid delta value, still compute it!
	 * 
	 * @return a delta of scaled values
	 */
	private synchronized double _getSizeDelta() {
		if (vSizeDelta == _RECOMPUTE) {
			// The unsigned shift groups sizes into 16-byte units, so sizes from 0 to 1600 bytes
			// give a delta of 100.
			vSizeDelta = (vLargestFileSize >>> _SIZE_MUNGE) - (vSmallestFileSize >>> _SIZE_MUNGE);
		}
		return vSizeDelta;
	}
	
	/**
	 * Get age of epoch.
	 * 
	 * @param epochMillisec given epoch
	 * @return value up to 1.0, or -1.0d if error
	 */
	private double _getRelativeAge(final long epochMillisec) {
		if (epochMillisec > 0) {
			// Age is measured from the oldest bound, so with a delta of 10 a file at unit 105
			// gives 0.5. Only the top is clamped, and an epoch below the oldest bound yields a
			// negative ratio.
			long scaledAgeForDateModIf = (epochMillisec >> _AGE_MUNGE) - (vOldestEpochMs >> _AGE_MUNGE);
			double ageDelta = _getAgeDelta();
			if (ageDelta != 0.0d) {
				// Seems worth computing against range, since it's meaningful.
				double scaledDateFdelta = (double) scaledAgeForDateModIf / ageDelta;
				if (scaledDateFdelta <= 1.0d) {
					return scaledDateFdelta;
				} else {
					return 1.0d;
				}
			} else {
				// No range known, so pick a fixed position.
				return 0.75d;
			}
		} else {
			return -1.0d;
		}
	}
	
	/**
	 * Get size of a file.
	 * 
	 * @param regfi given file
	 * @return value relative to the size range, or -1.0d if error
	 */
	private double _getRelativeSize(final Regfi regfi) {
		long fileSize = regfi.access().getFileContentByteSize();
		if (fileSize != -1l) {
			// The result is not clamped. With the 0..1600 range a 400-byte file gives 0.25, and a
			// file larger than the recorded largest gives more than 1.0.
			long scaledSizeForFileSize = (fileSize >>> _SIZE_MUNGE) - (vSmallestFileSize >>> _SIZE_MUNGE);
			double sizeDelta = _getSizeDelta();
			if (sizeDelta != 0.0d) {
				// Generally considered meaningful, since there is range.
				return (double) scaledSizeForFileSize / sizeDelta;
			} else {
				// No range known.
				return 0.0d;
			}
		} else {
			return -1.0d;
		}
	}
	
	/**
	 * Get relative color.
	 * 
	 * @param epochMillisec date-time since epoch
	 * @return approximate relative color for value within range
	 */
	private Color _getRelativeColor(final long epochMillisec) {
		double relativeAge = _getRelativeAge(epochMillisec);
		// The cast truncates toward zero, so 0.5 maps to index 151. A ratio of -1.0, or any ratio
		// at or below -1/303, goes negative and falls back to LIGHT_GRAY.
		int index = (int) (relativeAge * (_AGE_COLORS.length - 1));
		return index >= 0 ? _AGE_COLORS[index] : Color.LIGHT_GRAY;
	}
	
	
	// 
	// PUBLIC
	// 

	/**
	 * Get relative color.
	 * 
	 * @param epochMillisec date-time since epoch
	 * @return approximate relative color for value within range
	 */
	public Color getRelativeColor(final long epochMillisec) {
		if (epochMillisec <= 347_133_600_000L) { // 31-Dec-1980 18:00 UTC
			return Color.GRAY;
		} else {
			// The epoch is clamped to the recorded range so the ratio stays within 0..1 when both
			// bounds are set.
			return _getRelativeColor(
					epochMillisec < vOldestEpochMs ? 
							vOldestEpochMs : 
							epochMillisec > vNewestEpochMs ? 
									vNewestEpochMs : 
									epochMillisec);
		}
	}
	
	/**
	 * Get file's relative gradient paint.
	 * 
	 * @param regfi given file
	 * @param width the width to paint within
	 * @return relative paint for value within range
	 */
	public Paint getRelativeGradientPaint(final Regfi regfi, final int width) {
		double sizeFfileSize = _getRelativeSize(regfi);
		// Files more than a tenth of the way up the size range get a gradient. A size of -1 yields
		// null, so callers must accept a null Paint.
		if (sizeFfileSize > 0.100d) {
			Color mainColor = _getRelativeColor(regfi.access().getFileModificationEpochMillisec());
			int r = mainColor.getRed() / 2;
			int g = mainColor.getGreen() / 2;
			int b = mainColor.getBlue() / 2;
			// Each channel c becomes c/4 + c/2 + (c/4)*(1 - sqrt(size)). For example, c = 200 at
			// size 0.25 gives 50 + 100 + 25 = 175, moving closer to the main colour as size falls.
			int red = (r /2);  
			int green = (g /2);
			int blue = (b /2);
			// Use scaled file size to guide the gradient color: smaller files get lighter.
			double rRatio = (1.0d - Math.sqrt(Math.min(1.0d, sizeFfileSize)));
			// Gradient cycles over half the width.
			GradientPaint mainPaint = new GradientPaint(
					0, 0, 
					new Color(
							red + r + (int) (red * rRatio), 
							green + g + (int) (green * rRatio), 
							blue + b + (int) (blue * rRatio)), 
					width / 2, 0, mainColor, true);
			return mainPaint;
		} else if (sizeFfileSize >= 0) {
			// Files in the lowest tenth of the size range get the flat age colour.
			return _getRelativeColor(regfi.access().getFileModificationEpochMillisec());
		} else {
			return null;
		}
				
	}
	
}
