package com.telbeza.lonestar.models;

/**
 * A favourite or recently read topic, stored by AppPrefs with Gson. relativePath is the topic's
 * path under the title's content folder.
 */
public class HistoryItem {

	private String targetId;
	private String title;
	private String relativePath;
	private String topicHiddenId;
	private String anchor;

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTitle() {
		return title;
	}

	public void setTopicTitle(String title) {
		this.title = title;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setTopicUrl(String relativePath) {
		this.relativePath = relativePath;
	}

	public void setTopicHiddenId(String topicHiddenId) {
		this.topicHiddenId = topicHiddenId;
	}

	public String getAnchor() {
		return anchor;
	}
}
