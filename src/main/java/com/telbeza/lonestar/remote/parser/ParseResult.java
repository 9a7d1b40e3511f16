package com.telbeza.lonestar.remote.parser;

import com.telbeza.lonestar.repository.models.Item;

import java.util.List;

/**
 * The items a Parser has found so far in an index file.
 */
public class ParseResult {

	public final List<Item> items;

	public ParseResult(List<Item> items) {
		this.items = items;
	}
}
