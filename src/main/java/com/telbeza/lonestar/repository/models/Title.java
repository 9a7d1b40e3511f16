package com.telbeza.lonestar.repository.models;

import java.util.ArrayList;

/**
 * The app's title with its editions, read from the catalog data. Stored with Gson inside
 * DownloadEntity.
 */
public class Title {

	private String sample;
	private String currentEdition;
	private String currentEditionInAppProductID;
	private String currentEditionInAppPrice;
	private String mediaURL;
	private ArrayList<Edition> editions;

	public String getSample() {
		return sample;
	}

	public String getCurrentEdition() {
		return currentEdition;
	}

	public String getCurrentEditionInAppProductID() {
		return currentEditionInAppProductID;
	}

	public String getCurrentEditionInAppPrice() {
		return currentEditionInAppPrice;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public ArrayList<Edition> getEditions() {
		return editions;
	}
}
