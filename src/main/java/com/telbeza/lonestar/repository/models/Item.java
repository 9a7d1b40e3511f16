package com.telbeza.lonestar.repository.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of an index list. The field names are the keys of the index files (meta/<File>).
 * Locked is "true" for a topic that needs the full edition.
 */
public class Item implements Serializable {

	public String Name;
	public String TargetId;
	public String Anchor;
	public String Locked;
	public List<Item> items = new ArrayList<Item>();
}
