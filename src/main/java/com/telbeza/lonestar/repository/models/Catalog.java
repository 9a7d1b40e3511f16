package com.telbeza.lonestar.repository.models;

import java.util.ArrayList;

/**
 * The publisher's catalog: the products shown in the purchase carousel.
 */
public class Catalog {

	private ArrayList<Product> products;

	public ArrayList<Product> getProducts() {
		return products;
	}
}
