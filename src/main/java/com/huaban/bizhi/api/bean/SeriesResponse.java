/*
 * Carries an array of series, null until set.
 */
package com.huaban.bizhi.api.bean;

public class SeriesResponse {
	private Series[] series;

	public Series[] getSeries() { return series; }
	public SeriesResponse setSeries(Series[] v) { series = v; return this; }
}
