/*
 * Carries an array of topics; TopicAdapter.addTopics ignores a null one.
 */
package com.huaban.bizhi.api.bean;

public class TopicResponse {
	private Topic[] topics;

	public Topic[] getTopics() { return topics; }
	public TopicResponse setTopics(Topic[] v) { topics = v; return this; }
}
