package com.telbeza.lonestar.repository.models;

/**
 * An in-app product of an edition; productId is its store SKU.
 */
public class InAppProduct {

	private String productId;

	public String getProductId() {
		return productId;
	}
}
