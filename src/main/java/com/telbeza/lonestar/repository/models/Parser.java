package com.telbeza.lonestar.repository.models;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.telbeza.lonestar.remote.parser.ParseResult;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads an index file ({"items":[Item, ...]}) on its own thread and keeps the items whose Name
 * contains the search text, ignoring case; an item whose own name does not match keeps only its
 * matching children. An empty search text keeps every item. Results so far are handed to
 * onPartialComplete every PARTIAL_SIZE top-level items, then all of them to onComplete. An
 * interrupted parser stops without calling back.
 */
public abstract class Parser extends Thread {

	private static final int PARTIAL_SIZE = 50;

	private InputStream inputStream;
	private String searchText;

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public abstract void onComplete(Parser parser, ParseResult result);

	public abstract void onPartialComplete(Parser parser, ParseResult partialResult);

	@Override
	public void run() {
		String query = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
		List<Item> found = new ArrayList<Item>();
		Gson gson = new Gson();
		try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"))) {
			reader.beginObject();
			while (reader.hasNext()) {
				if (!reader.nextName().equals("items")) {
					reader.skipValue();
					continue;
				}
				reader.beginArray();
				int count = 0;
				while (reader.hasNext()) {
					if (isInterrupted()) {
						return;
					}
					Item item = filter((Item) gson.fromJson(reader, Item.class), query);
					if (item != null) {
						found.add(item);
					}
					if (++count % PARTIAL_SIZE == 0) {
						onPartialComplete(this, new ParseResult(new ArrayList<Item>(found)));
					}
				}
				reader.endArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!isInterrupted()) {
			onComplete(this, new ParseResult(found));
		}
	}

	private static Item filter(Item item, String query) {
		if (query.isEmpty() || (item.Name != null && item.Name.toLowerCase(Locale.ROOT).contains(query))) {
			return item;
		}
		List<Item> children = new ArrayList<Item>();
		if (item.items != null) {
			for (Item child : item.items) {
				Item kept = filter(child, query);
				if (kept != null) {
					children.add(kept);
				}
			}
		}
		if (children.isEmpty()) {
			return null;
		}
		item.items = children;
		return item;
	}
}
