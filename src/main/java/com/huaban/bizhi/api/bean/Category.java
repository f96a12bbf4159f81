/*
 * Holds one category's id, title and thumb URL; each setter returns this so a category can be
 * filled in one chained expression.
 */
package com.huaban.bizhi.api.bean;

public class Category {
	private String categoryId;
	private String title;
	private String thumbUrl;

	public String getCategoryId() { return categoryId; }
	public Category setCategoryId(String v) { categoryId = v; return this; }
	public String getTitle() { return title; }
	public Category setTitle(String v) { title = v; return this; }
	public String getThumbUrl() { return thumbUrl; }
	public Category setThumbUrl(String v) { thumbUrl = v; return this; }
}
