/*
 * Holds one catalog product's texts for the screens. Gson fills it from the catalog's products
 * array, and the Parcel methods carry all eleven strings, so the receiving screen gets a full
 * copy.
 */
package com.telbeza.lonestar.repository.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A catalog product. Parcelable, as ProductDetailActivity receives it as an intent extra.
 */
public class Product implements Parcelable {

	/**
	 * There is no public constructor and no setter, so fields come only from Gson, matching JSON
	 * keys of the same names, or from the Parcel constructor.
	 */
	private String productName;
	/**
	 * Kept as the catalog's text; nothing here parses it as a number.
	 */
	private String price;
	/**
	 * Relative path: CatalogImagesUpdateService fetches images/<imagePath> from the content host
	 * and stores it under the same relative path in its images folder, skipping a null path.
	 */
	private String imagePath;
	private String shortDescription;
	private String fullDescription;
	private String printEditionBasedOn;
	private String author;
	private String editor;
	private String publisherName;
	private String ISBN13;
	private String playStoreURL;

	/**
	 * Reads in exactly the order writeToParcel writes; a new field must go at the same place in
	 * both, or every later field lands in the wrong member.
	 */
	protected Product(Parcel in) {
		productName = in.readString();
		price = in.readString();
		imagePath = in.readString();
		shortDescription = in.readString();
		fullDescription = in.readString();
		printEditionBasedOn = in.readString();
		author = in.readString();
		editor = in.readString();
		publisherName = in.readString();
		ISBN13 = in.readString();
		playStoreURL = in.readString();
	}

	public String getProductName() {
		return productName;
	}

	public String getPrice() {
		return price;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getFullDescription() {
		return fullDescription;
	}

	public String getPrintEditionBasedOn() {
		return printEditionBasedOn;
	}

	public String getAuthor() {
		return author;
	}

	public String getEditor() {
		return editor;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public String getISBN13() {
		return ISBN13;
	}

	public String getPlayStoreURL() {
		return playStoreURL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productName);
		dest.writeString(price);
		dest.writeString(imagePath);
		dest.writeString(shortDescription);
		dest.writeString(fullDescription);
		dest.writeString(printEditionBasedOn);
		dest.writeString(author);
		dest.writeString(editor);
		dest.writeString(publisherName);
		dest.writeString(ISBN13);
		dest.writeString(playStoreURL);
	}

	public static final Creator<Product> CREATOR = new Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel in) {
			return new Product(in);
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}
