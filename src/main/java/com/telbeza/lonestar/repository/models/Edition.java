/*
 * Gson fills this from the catalog's editions; with no setters, values come only from
 * deserialization.
 */
package com.telbeza.lonestar.repository.models;

import java.util.ArrayList;

/**
 * One edition of a title, read from the catalog data.
 */
public class Edition {

	private String editionId;
	private String longDisplayName;
	private String mediaURL;
	/**
	 * Null, not empty, when the edition has no inAppProducts array.
	 */
	private ArrayList<InAppProduct> inAppProducts;

	public String getEditionId() {
		return editionId;
	}

	public String getLongDisplayName() {
		return longDisplayName;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public ArrayList<InAppProduct> getInAppProducts() {
		return inAppProducts;
	}
}
