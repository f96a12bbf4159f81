/*
 * Pairs a pin id with its like count, which defaults to 0 when unset.
 */
package com.huaban.bizhi.api.bean;

public class LikeResponse {
	private String pinid;
	private int likeCount;

	public String getPinid() { return pinid; }
	public LikeResponse setPinid(String v) { pinid = v; return this; }
	public int getLikeCount() { return likeCount; }
	public LikeResponse setLikeCount(int v) { likeCount = v; return this; }
}
