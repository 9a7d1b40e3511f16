/*
 * Plain holder with a getter and setter per field and no checks, so any field may be null.
 * TitleManagerService returns it from loadTopic, resolveTopic and findTopic, which look a topic up
 * by target id, title or content URL.
 */
package com.telbeza.lonestar.repository.models;

/**
 * A content topic of the title, as found in meta/targets.json.
 */
public class Topic {

	private String targetId;
	private String topicTitle;
	private String topicUrl;
	private String topicHiddenId;

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTopicTitle() {
		return topicTitle;
	}

	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}

	public String getTopicUrl() {
		return topicUrl;
	}

	public void setTopicUrl(String topicUrl) {
		this.topicUrl = topicUrl;
	}

	public String getTopicHiddenId() {
		return topicHiddenId;
	}

	public void setTopicHiddenId(String topicHiddenId) {
		this.topicHiddenId = topicHiddenId;
	}
}
