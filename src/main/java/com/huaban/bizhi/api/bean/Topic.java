/*
 * Holds one topic's id, title, description and thumb URL; TopicAdapter shows the description, or
 * the title when the description is null.
 */
package com.huaban.bizhi.api.bean;

public class Topic {
	private String topicId;
	private String title;
	private String desc;
	private String thumbUrl;

	public String getTopicId() { return topicId; }
	public Topic setTopicId(String v) { topicId = v; return this; }
	public String getTitle() { return title; }
	public Topic setTitle(String v) { title = v; return this; }
	public String getDesc() { return desc; }
	public Topic setDesc(String v) { desc = v; return this; }
	public String getThumbUrl() { return thumbUrl; }
	public Topic setThumbUrl(String v) { thumbUrl = v; return this; }
}
