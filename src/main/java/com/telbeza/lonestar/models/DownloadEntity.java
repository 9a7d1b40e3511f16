package com.telbeza.lonestar.models;

import com.telbeza.lonestar.repository.models.Title;

/**
 * State of the title content download (DownloadManager id, title, status code), stored by
 * AppPrefs with Gson.
 */
public class DownloadEntity {

	private long downloadId;
	private Title title;
	private int status;

	public DownloadEntity(long downloadId, Title title, int status) {
		this.downloadId = downloadId;
		this.title = title;
		this.status = status;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
