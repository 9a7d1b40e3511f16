package com.telbeza.lonestar.managers;

import android.content.Context;

import com.telbeza.lonestar.activities.BaseActivity;
import com.telbeza.lonestar.repository.models.Catalog;
import com.telbeza.lonestar.repository.models.Product;

/**
 * The products of the publisher's catalog, as the title service last returned it
 * (BaseActivity.currentCatalog). Empty until a catalog has been loaded.
 */
public class CatalogManager {

    private static CatalogManager instance;

    private CatalogManager() {
    }

    public static synchronized CatalogManager getInstance(Context context) {
        if (instance == null) {
            instance = new CatalogManager();
        }
        return instance;
    }

    public Product[] getProducts() {
        Catalog catalog = BaseActivity.currentCatalog;
        if (catalog == null || catalog.getProducts() == null) {
            return new Product[0];
        }
        return catalog.getProducts().toArray(new Product[0]);
    }
}
