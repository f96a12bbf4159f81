/*
 * Collects the query fields for a section of pins: a tag, a limit, max and since strings, and
 * category and topic ids. Setters return this, so a request builds in one chained expression;
 * unset strings stay null and the limit stays 0.
 */
package com.huaban.bizhi.api.bean;

public class SectionRequest {
	private String tag;
	private int limit;
	private String max;
	private String since;
	private String categoryId;
	private String topicId;

	public String getTag() { return tag; }
	public SectionRequest setTag(String v) { tag = v; return this; }
	public int getLimit() { return limit; }
	public SectionRequest setLimit(int v) { limit = v; return this; }
	public String getMax() { return max; }
	public SectionRequest setMax(String v) { max = v; return this; }
	public String getSince() { return since; }
	public SectionRequest setSince(String v) { since = v; return this; }
	public String getCategoryId() { return categoryId; }
	public SectionRequest setCategoryId(String v) { categoryId = v; return this; }
	public String getTopicId() { return topicId; }
	public SectionRequest setTopicId(String v) { topicId = v; return this; }
}
