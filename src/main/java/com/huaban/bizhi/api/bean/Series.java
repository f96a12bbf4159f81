/*
 * Holds one series' id, title and pin array; SeriListHlvAdapter treats a null pin array as empty.
 */
package com.huaban.bizhi.api.bean;

public class Series {
	private String seriId;
	private String title;
	private Pin[] pins;

	public String getSeriId() { return seriId; }
	public Series setSeriId(String v) { seriId = v; return this; }
	public String getTitle() { return title; }
	public Series setTitle(String v) { title = v; return this; }
	public Pin[] getPins() { return pins; }
	public Series setPins(Pin[] v) { pins = v; return this; }
}
