/*
 * Carries one pin id; the setter returns this for chaining.
 */
package com.huaban.bizhi.api.bean;

public class LikeRequest {
	private String pinid;

	public String getPinid() { return pinid; }
	public LikeRequest setPinid(String v) { pinid = v; return this; }
}
