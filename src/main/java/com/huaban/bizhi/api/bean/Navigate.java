/*
 * Holds one navigation entry's title, colour, thumb URL, type and sub-list id, all as strings and
 * all null until set. Its setters return this for chaining.
 */
package com.huaban.bizhi.api.bean;

public class Navigate {
	private String title;
	private String color;
	private String thumbUrl;
	private String type;
	private String subListId;

	public String getTitle() { return title; }
	public Navigate setTitle(String v) { title = v; return this; }
	public String getColor() { return color; }
	public Navigate setColor(String v) { color = v; return this; }
	public String getThumbUrl() { return thumbUrl; }
	public Navigate setThumbUrl(String v) { thumbUrl = v; return this; }
	public String getType() { return type; }
	public Navigate setType(String v) { type = v; return this; }
	public String getSubListId() { return subListId; }
	public Navigate setSubListId(String v) { subListId = v; return this; }
}
