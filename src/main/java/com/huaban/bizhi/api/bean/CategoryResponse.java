/*
 * Carries the array of categories, which stays null until set.
 */
package com.huaban.bizhi.api.bean;

public class CategoryResponse {
	private Category[] categorys;

	public Category[] getCategorys() { return categorys; }
	public CategoryResponse setCategorys(Category[] v) { categorys = v; return this; }
}
