/*
 * Cycles a fixed palette of six placeholder colours by cell position.
 */
package com.huaban.bizhi.helper;

/** Placeholder colours for image cells. */
public class ColorHelper {

	private static final int[] COLORS = { 0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8,
			0xFF4DB6AC };

	public static int genColor(final int position) {
		// A negative position still gives a valid index: -7 % 6 is -1, and abs makes it 1.
		return COLORS[Math.abs(position % COLORS.length)];
	}
}
