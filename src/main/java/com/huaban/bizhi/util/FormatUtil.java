/*
 * Converts dip and sp sizes to pixels from display metrics captured once by init. It also parses
 * URI and colour strings, returning null or a default instead of throwing.
 */
package com.huaban.bizhi.util;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.net.URI;

public class FormatUtil {

	/**
	 * Both stay 1 until init runs, so earlier conversions treat dip and sp as plain pixels.
	 */
	private static float _density = 1;
	private static float _scaledDensity = 1;

	public static void init(final Context ctx) {
		final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		_density = dm.density;
		_scaledDensity = dm.scaledDensity;
	}

	public static int pixOfDip(final float dip) {
		// Adding 0.5 before truncating rounds to nearest: 3 dip at density 1.5 gives 4.5, plus
		// 0.5, so 5 px.
		return (int) (dip * _density + 0.5f);
	}

	public static int pixOfSp(final float sp) {
		return (int) (sp * _scaledDensity + 0.5f);
	}

	/** null when the text is not a valid URI. */
	public static URI parseUri(final String uri) {
		try {
			return new URI(uri);
		} catch (Exception e) {
			return null;
		}
	}

	/** "#RRGGBB" or "RRGGBB"; the default when invalid. */
	public static int parseColor(final String color, final int defaultColor) {
		if (color == null) {
			return defaultColor;
		}
		try {
			// A missing leading # is added, so "FF0000" and "#FF0000" parse alike.
			return Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}
}
