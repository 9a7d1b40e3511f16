/*
 * Queued background work that parses the stored catalog file with Gson and downloads each product
 * image not yet on disk, using CatalogContentsUpdateService's URL and download helpers. It needs
 * that service to have stored a catalog first: without the file, reading fails and nothing is
 * fetched.
 */
package com.telbeza.lonestar.repository.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.repository.models.Catalog;
import com.telbeza.lonestar.repository.models.Product;

import java.io.File;

/**
 * Fetches the image of each product in the stored catalog that is not on disk yet, into
 * <base>/Lonestar_catalog_images/<image path>, where the product screens look it up.
 */
public class CatalogImagesUpdateService extends JobIntentService {

    public static void enqueueImagesUpdate(Context context, Intent intent) {
        // Job id 1008, kept apart from the contents update's 1007.
        JobIntentService.enqueueWork(context, CatalogImagesUpdateService.class, 1008, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        File imagesDir = new File(AppStorage.getBaseDirPath(this), "Lonestar_catalog_images");
        try {
            String json = FileUtils.readFile(this, CatalogContentsUpdateService.getCatalogFile(this).getPath());
            for (Product product : new Gson().fromJson(json, Catalog.class).getProducts()) {
                String imagePath = product.getImagePath();
                // Only existence decides: a file already present under the same path is left as it
                // is.
                if (imagePath == null || new File(imagesDir, imagePath).exists()) {
                    continue;
                }
                // Errors are caught per image, so one failed download does not stop the remaining
                // products.
                try {
                    CatalogContentsUpdateService.download(CatalogContentsUpdateService.contentUrl(
                            this, "images/" + imagePath), new File(imagesDir, imagePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Reached when the catalog file is missing or unreadable, or when getProducts is null
            // and the loop throws.
            e.printStackTrace();
        }
    }
}
