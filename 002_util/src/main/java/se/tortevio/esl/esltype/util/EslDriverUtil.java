package se.tortevio.esl.esltype.util;

import java.awt.Rectangle;

import se.tortevio.configuration.SegmentPoint;

/**
 * Helpers for segment driver geometry.
 */
public class EslDriverUtil {
	
	/**
	 * True when the area holds the point; the end edges are outside the area.
	 */
	public static boolean contains(SegmentPoint point, Rectangle area) {
		// The area is half-open, so a rectangle at x 0 with width 50 holds x=49 but not x=50.
		return area.contains(point.getX(), point.getY());
	}
}
