/*
 * Checks that starting home downloads the catalog and its images once. startHome clears the
 * singletons, registers the title service, builds home, runs the services home started and then
 * flushes the main looper. The first start stores a fourteen-digit update time and the catalog;
 * after the catalog file is deleted, a second start, with that time kept, must not fetch it again.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.repository.models.Product;
import com.telbeza.lonestar.repository.service.CatalogContentsUpdateService;
import com.telbeza.lonestar.util.AppPrefs;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home start updates the catalog and its images from the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogUpdateTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private void startHome() throws Exception {
        DevicePart.freshProcess();
        DevicePart.registerTitleService();
        Robolectric.buildActivity(HomeActivity.class).setup();
        DevicePart.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeStartFetchesNewerCatalogOnce() throws Exception {
        // No update has happened yet, so the stored time is still "0".
        assertEquals("0", AppPrefs.getCatalogUpdateDatetime());
        startHome();
        String stored = AppPrefs.getCatalogUpdateDatetime();
        assertTrue(stored, stored.matches("\\d{14}"));
        List<Product> products = DevicePart.connectTitleService().getCatalog().getProducts();
        assertEquals("Anatomy Atlas", products.get(2).getProductName());
        assertTrue(new File(AppStorage.getBaseDirPath(context), "Lonestar_catalog_images/" + products.get(2).getImagePath()).length() > 0);

        File catalog = CatalogContentsUpdateService.getCatalogFile(context);
        catalog.delete();
        startHome();
        // Still missing after the second start, so the catalog was not downloaded again.
        assertFalse(catalog.exists());
    }
}
