/*
 * Reads meta/indexlist.json under the title's base path into an ordered list of HierarchicalList
 * entries, also indexed by position in a map. setBasePath triggers the load. getItems returns the
 * live list, so a later setBasePath clears and refills the same list the caller holds.
 */
package com.telbeza.lonestar.titlemanager.client.content;

import android.content.Context;

import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.repository.models.HierarchicalList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IndexListLoader extends TitleFileResolver {

	private List<HierarchicalList> itemList;
	private Map<Integer, HierarchicalList> itemsById;
	private Context appContext;

	public IndexListLoader() {
		itemsById = new HashMap<Integer, HierarchicalList>();
		itemList = new ArrayList<HierarchicalList>();
	}

	/**
	 * Load the index items from json file.
	 */
	private void loadIndex(Context context, String indexPath) {
		// Clearing first makes a reload replace, not append to, the earlier entries.
		itemsById.clear();
		itemList.clear();
		try {
			try {
				JSONObject data = new JSONObject(FileUtils.readFile(context,
						indexPath));

				JSONArray items = data.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);
					HierarchicalList hierarchicalList = new HierarchicalList();
					// Ordinal and map key are both the array index; an absent Name, File or Type
					// leaves that field unset.
					hierarchicalList.setOrdinal(i);
					if (item.has("Name")) {
						hierarchicalList.setDisplayName(item
								.getString("Name"));
					}
					if (item.has("File")) {
						hierarchicalList.setFileName(item
								.getString("File"));
					}
					if (item.has("Type")) {
						hierarchicalList.setType(item
								.getString("Type"));
					}
					itemsById.put(i, hierarchicalList);
					itemList.add(hierarchicalList);
				}

				//add a Favorite and Notes tab always.
				HierarchicalList hierarchicalList = new HierarchicalList();
				hierarchicalList.setDisplayName("Favorites & Notes");
				hierarchicalList.setType("hierarchical");
				itemsById.put(items.length(), hierarchicalList);
				itemList.add(hierarchicalList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public List<HierarchicalList> getItems() {
		return itemList;
	}

	@Override
	public void setBasePath(Context context, String path) {
		this.appContext = context;
		super.setBasePath(context, path);
		loadIndex(
				appContext,
				resolvePath("meta" + File.separator
						+ "indexlist.json"));
	}
}
