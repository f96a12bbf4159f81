/*
 * Carries an array of pins, null until set.
 */
package com.huaban.bizhi.api.bean;

public class SectionResponse {
	private Pin[] pins;

	public Pin[] getPins() { return pins; }
	public SectionResponse setPins(Pin[] v) { pins = v; return this; }
}
