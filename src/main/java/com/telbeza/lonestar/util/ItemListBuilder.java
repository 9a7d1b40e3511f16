/*
 * Builds lists of Item entries from three sources: the favorites and history arrays AppPrefs keeps
 * as JSON, and note files in the product's notes directory. Note file names are turned back into
 * topic targets and resolved to Topics through the product API. buildHierarchy assembles up to
 * four named groups in a fixed order (Favorites, Notes, Voice Notes, Recent Topics History) and,
 * with search text, passes each group through addIfMatching. The other public methods return one
 * flat list per source. Every note lookup goes through findTopic, which picks the book path from
 * the purchase state.
 */
package com.telbeza.lonestar.util;

import android.content.Context;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.activities.BaseActivity;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.fragments.LicenseProvider;
import com.telbeza.lonestar.models.HistoryItem;
import com.telbeza.lonestar.purchase.PurchaseManager;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Item;
import com.telbeza.lonestar.repository.models.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemListBuilder {

	/**
	 * Fills currentHierarchy in place and returns it. searchText must not be null, because each
	 * group calls searchText.equals(""); an empty string means no filtering.
	 */
	public static HierarchicalList buildHierarchy(Context baseContext,
			LicenseProvider dataProvider, HierarchicalList currentHierarchy,
			String searchText) {
		HistoryItem[] favs = AppPrefs.getFavoriteTopics();
		HistoryItem[] hist = AppPrefs.getHistoryItems();
		String directoryPath = AppStorage.getNotesDirPath(baseContext, baseContext
				.getResources().getString(R.string.productUUID));
		File folder = new File(directoryPath);
		List<String> titles = new ArrayList<String>();
		List<String> voiceTitles = new ArrayList<String>();
		if (folder.exists()) {
			File[] files = folder.listFiles();
			for (File file : files) {
				if (!file.isDirectory()) {
					// Underscores in a file name become colons before the extension is stripped,
					// so "a_b.txt" yields the title "a:b". contains and replace act on the
					// extension anywhere in the name, not only at the end.
					String fileName = file.getName().replace("_", ":");
					if (fileName.contains(".txt"))
						titles.add(fileName.replace(".txt", ""));
					if (fileName.contains(".m4a"))
						voiceTitles.add(fileName.replace(".m4a", ""));
				}
			}
		}

		List<Item> tmpItems = new ArrayList<Item>();
		// A group is built only when its source is non-empty. Entries with a null target are
		// skipped, so without search text a group whose entries all lack targets is still added
		// with no children.
		if (favs != null && favs.length > 0) {
			Item ite = new Item();
			ite.Name = "Favorites";
			List<Item> favs_l = new ArrayList<Item>();
			for (HistoryItem h_item : favs) {
				if (h_item.getTargetId() != null) {
					Item id = new Item();
					id.Name = h_item.getTitle();
					id.TargetId = h_item.getTargetId();
					favs_l.add(id);
				}
			}
			ite.items = favs_l;

			if (searchText.equals("")) {
				tmpItems.add(ite);
			} else {
				addIfMatching(tmpItems, ite, searchText);
			}
		}
		if (titles.size() > 0) {
			Item ite = new Item();
			ite.Name = "Notes";
			List<Item> note_l = new ArrayList<Item>();
			for (String title : titles) {
				// Titles that findTopic cannot resolve to a Topic are left out, so the group may
				// hold fewer items than there are files.
				Topic topic = findTopic(baseContext, dataProvider, title);
				if (topic != null) {
					Item id = new Item();
					id.Name = topic.getTopicTitle();
					id.TargetId = topic.getTargetId();
					note_l.add(id);
				}
			}
			ite.items = note_l;

			if (searchText.equals("")) {
				tmpItems.add(ite);
			} else {
				addIfMatching(tmpItems, ite, searchText);
			}
		}
		if (voiceTitles.size() > 0) {
			Item ite = new Item();
			ite.Name = "Voice Notes";
			List<Item> note_l = new ArrayList<Item>();
			for (String title : voiceTitles) {
				Topic topic = findTopic(baseContext, dataProvider, title);
				if (topic != null) {
					Item id = new Item();
					id.Name = topic.getTopicTitle();
					id.TargetId = topic.getTargetId();
					note_l.add(id);
				}
			}
			ite.items = note_l;

			if (searchText.equals("")) {
				tmpItems.add(ite);
			} else {
				addIfMatching(tmpItems, ite, searchText);
			}
		}
		if (hist != null && hist.length > 0) {
			Item ite = new Item();
			ite.Name = "Recent Topics History";
			List<Item> hist_l = new ArrayList<Item>();
			for (HistoryItem h_item : hist) {
				if (h_item.getTargetId() != null) {
					Item id = new Item();
					id.Name = h_item.getTitle();
					id.TargetId = h_item.getTargetId();
					hist_l.add(id);
				}
			}
			ite.items = hist_l;
			if (searchText.equals("")) {
				tmpItems.add(ite);
			} else {
				addIfMatching(tmpItems, ite, searchText);
			}
		}
		// Replaces the hierarchy's items with the groups built above; sources that are empty
		// contribute no group.
		currentHierarchy.setItems(tmpItems);

		return currentHierarchy;
	}

	/**
	 * Returns null when the license provider has no product API. Otherwise the book path is the
	 * product key, a dot, then the purchased edition when PurchaseManager reports a purchase, or
	 * the current title's sample if not. For product key "k" and edition "e" that gives "k.e".
	 */
	private static Topic findTopic(Context ctx, LicenseProvider dataProvider,
			String title) {
		Topic topic = null;

		TitleManagerApi api = dataProvider.getProduct();
		String customerId = AppPrefs.getCustomerId();
		String productKey = ctx.getResources().getString(R.string.product_key_name);

		if (api != null) {
			Boolean isAuthenticated = PurchaseManager.getInstance(ctx)
					.isPurchased();
					String bookPath = isAuthenticated == true ? productKey + "." + AppPrefs.getPurchasedEdition() : productKey + "."
					+ BaseActivity.currentTitle.getSample();
			topic = api.getTopicByTarget(customerId, bookPath, title, isAuthenticated);
		}
		return topic;
	}

	/**
	 * Despite the name, this flattens the stored favorites array and drops entries with a null
	 * target. It returns an empty list when none are saved.
	 */
	public static ArrayList<Item> getHistoryItems(Context ctx) {
		HistoryItem[] favs = AppPrefs.getFavoriteTopics();
		ArrayList<Item> tmpItems = new ArrayList<Item>();
		if (favs != null && favs.length > 0) {
			for (HistoryItem h_item : favs) {
				if (h_item.getTargetId() != null) {
					Item id = new Item();
					id.Name = h_item.getTitle();
					id.TargetId = h_item.getTargetId();
					tmpItems.add(id);
				}
			}
		}
		return tmpItems;
	}

	/**
	 * Same scan as buildHierarchy, but it keeps only .m4a files and resolves each one through
	 * findTopic.
	 */
	public static ArrayList<Item> getVoiceNoteItems(Context ctx, LicenseProvider dataProvider) {
		String directoryPath = AppStorage.getNotesDirPath(ctx, ctx.getResources()
				.getString(R.string.productUUID));
		File folder = new File(directoryPath);
		List<String> titles = new ArrayList<String>();
		if (folder.exists()) {
			File[] files = folder.listFiles();
			for (File file : files) {
				if (!file.isDirectory()) {
					String fileName = file.getName().replace("_", ":");
					if (fileName.contains(".m4a"))
						titles.add(fileName.replace(".m4a", ""));
				}
			}
		}
		ArrayList<Item>tmpItems = new ArrayList<Item>();
		if (titles.size() > 0) {
			for (String title : titles) {
				Topic topic = findTopic(ctx, dataProvider, title);
				if (topic != null) {
					Item id = new Item();
					id.Name = topic.getTopicTitle();
					id.TargetId = topic.getTargetId();
					tmpItems.add(id);
				}
			}
		}
		return tmpItems;
	}

	/**
	 * Adds ite when its own name contains name. Otherwise it keeps only the children whose names
	 * contain it, overwriting ite.items, and drops the group when none match. Names and the query
	 * are compared in lower case: "fav" and "Fav" both match "Favorites".
	 */
	private static void addIfMatching(List<Item> tmpItems, Item ite, String name) {
		name = name.toLowerCase();
		if (!ite.Name.toLowerCase().contains(name)) {
			List<Item>children = new ArrayList<Item>();
			// A group with null items has no children to match, so it is dropped unless its own
			// name matches.
			if (ite.items != null) {
				for (Item item : ite.items) {
					if (item.Name.toLowerCase().contains(name)) {
						children.add(item);
					}
				}
			}
			if (children.size() > 0)
				ite.items = children;
			else {
				return;
			}
		}
		tmpItems.add(ite);
	}

	/**
	 * Like getVoiceNoteItems, but for .txt note files.
	 */
	public static ArrayList<Item> getNoteItems(Context baseContext, LicenseProvider dataProvider) {
		String directoryPath = AppStorage.getNotesDirPath(baseContext, baseContext
				.getResources().getString(R.string.productUUID));
		File folder = new File(directoryPath);
		List<String> titles = new ArrayList<String>();
		if (folder.exists()) {
			File[] files = folder.listFiles();
			for (File file : files) {
				if (!file.isDirectory()) {
					String fileName = file.getName().replace("_", ":");
					if (fileName.contains(".txt"))
						titles.add(fileName.replace(".txt", ""));
				}
			}
		}

		ArrayList<Item>tmpItems = new ArrayList<Item>();
		if (titles.size() > 0) {
			for (String title : titles) {
				Topic topic = findTopic(baseContext, dataProvider, title);
				if (topic != null) {
					Item id = new Item();
					id.Name = topic.getTopicTitle();
					id.TargetId = topic.getTargetId();
					tmpItems.add(id);
				}
			}
		}
		return tmpItems;
	}
}
