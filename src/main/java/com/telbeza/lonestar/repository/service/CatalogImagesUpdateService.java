package com.telbeza.lonestar.repository.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the image of each product in the stored catalog that is not on disk yet, into
 * <base>/Lonestar_catalog_images/<image path>, where the product screens look it up.
 */
public class CatalogImagesUpdateService extends JobIntentService {

    public static void enqueueImagesUpdate(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, CatalogImagesUpdateService.class, 1008, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        File imagesDir = new File(AppStorage.getBaseDirPath(this), "Lonestar_catalog_images");
        try {
            File catalogFile = CatalogContentsUpdateService.getCatalogFile(this);
            JSONArray products = new JSONObject(FileUtils.readFile(this, catalogFile.getPath()))
                    .getJSONArray("Products");
            for (int i = 0; i < products.length(); i++) {
                String imagePath = products.getJSONObject(i).optString("ImagePath", "");
                File image = new File(imagesDir, imagePath);
                if (imagePath.isEmpty() || image.exists()) {
                    continue;
                }
                try {
                    CatalogContentsUpdateService.download(
                            CatalogContentsUpdateService.contentUrl(this, "images/" + imagePath), image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
