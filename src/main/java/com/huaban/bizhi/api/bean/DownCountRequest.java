/*
 * Carries one pin id, with a chaining setter.
 */
package com.huaban.bizhi.api.bean;

public class DownCountRequest {
	private String pinid;

	public String getPinid() { return pinid; }
	public DownCountRequest setPinid(String v) { pinid = v; return this; }
}
