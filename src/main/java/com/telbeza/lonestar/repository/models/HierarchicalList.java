/*
 * Carries one index list's name, file, type and position, together with the items to show for it.
 * TitleManagerService hands these out from TitleRepository, and fetchHierarchy fills a list's
 * items from a search. Parcel writing and reading must keep the same order: ordinal, displayName,
 * fileName, type, then the items as one serialized list.
 */
package com.telbeza.lonestar.repository.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One index list of the title (an entry of meta/indexlist.json) and the items shown for it.
 * Parcelable, as screens pass it in intents and fragment arguments.
 */
public class HierarchicalList implements Parcelable {

	private int ordinal;
	private String displayName;
	private String fileName;
	private String type;
	/**
	 * Starts empty, so a list built with the no-argument constructor can be filled without a null
	 * check; setItems or unparcelling can still make it null.
	 */
	private List<Item> items = new ArrayList<Item>();

	public HierarchicalList() {
	}

	@SuppressWarnings("unchecked")
	protected HierarchicalList(Parcel in) {
		ordinal = in.readInt();
		displayName = in.readString();
		fileName = in.readString();
		type = in.readString();
		items = (List<Item>) in.readSerializable();
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal);
		dest.writeString(displayName);
		dest.writeString(fileName);
		dest.writeString(type);
		// Copied into an ArrayList so a Serializable value is written whatever List the field
		// holds; the Item tree is Serializable, so the whole tree travels as one value.
		dest.writeSerializable(items == null ? null : new ArrayList<Item>(items));
	}

	public static final Creator<HierarchicalList> CREATOR = new Creator<HierarchicalList>() {
		@Override
		public HierarchicalList createFromParcel(Parcel in) {
			return new HierarchicalList(in);
		}

		@Override
		public HierarchicalList[] newArray(int size) {
			return new HierarchicalList[size];
		}
	};
}
