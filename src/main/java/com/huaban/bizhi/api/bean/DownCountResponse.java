/*
 * Pairs a pin id with its download count; the count is 0 when never set.
 */
package com.huaban.bizhi.api.bean;

public class DownCountResponse {
	private String pinid;
	private int downCount;

	public String getPinid() { return pinid; }
	public DownCountResponse setPinid(String v) { pinid = v; return this; }
	public int getDownCount() { return downCount; }
	public DownCountResponse setDownCount(int v) { downCount = v; return this; }
}
