/*
 * Binds the title service and drives it through TitleManagerApi, checking what the service reads
 * from the shipped catalog, from a stored catalog update and from title files the test writes into
 * the anonymous customer's storage root. The first three tests get the api from
 * DevicePart.connectTitleService, which idles the main looper so the connection is up before the
 * first call. The receipt test follows a purchase from pending to saved, across a user-data
 * transfer and a clear. The last test removes the service component so that connecting must fail.
 */
package com.telbeza.lonestar.repository.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;

import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.remote.ConnectionListener;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.TitleManagerConnection;
import com.telbeza.lonestar.remote.exceptions.ClientStateException;
import com.telbeza.lonestar.remote.parser.ParseResult;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Title;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The title service bound as the device binds it, called through TitleManagerApi. */
@RunWith(RobolectricTestRunner.class)
public class TitleManagerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates the parent folders first, so nested paths such as meta/index.json can be written
     * under a title folder that does not exist yet; the file is written as UTF-8 and any existing
     * content is replaced.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void titleAndCatalogComeFromTheShippedCatalogUntilAnUpdateIsStored() throws Exception {
        TitleManagerApi api = DevicePart.connectTitleService();
        Title title = api.getTitle("lonestar");
        assertEquals("sample", title.getSample());
        assertEquals("ed20", title.getCurrentEdition());
        assertEquals("com.telbeza.lonestar.ed20", title.getEditions().get(0).getInAppProducts().get(0).getProductId());
        assertEquals(2, api.getCatalog().getProducts().size());
        assertTrue(api.isReady());

        // Storing a catalog file takes over from the shipped one on the very next calls: the
        // edition becomes ed21 and the product count drops from 2 to 0.
        write(CatalogContentsUpdateService.getCatalogFile(context),
                "{\"titles\": {\"lonestar\": {\"sample\": \"s2\", \"currentEdition\": \"ed21\"}}, \"products\": []}");
        assertEquals("ed21", api.getTitle("lonestar").getCurrentEdition());
        assertEquals(0, api.getCatalog().getProducts().size());
    }

    @Test
    public void indexListsTopicsSearchAndCoverComeFromTheUnpackedTitle() throws Exception {
        TitleManagerApi api = DevicePart.connectTitleService();
        // Asked before the title is unpacked, then again after.
        assertTrue(api.listChildren("anonymous", "lonestar.sample", false).isEmpty());
        // The title's files live in the edition folder under the customer's storage root, the same
        // place DevicePart.unpackSampleTitle unpacks to.
        File base = new File(AppStorage.getRootDirPath(context, "anonymous", false), "lonestar.sample");
        write(new File(base, "meta/indexlist.json"), "{\"items\": [{\"Name\": \"Index\", \"File\": \"index.json\", \"Type\": \"flat\"}]}");
        write(new File(base, "meta/index.json"),
                "{\"items\": [{\"Name\": \"Heart Failure\", \"TargetId\": \"t2\"}, {\"Name\": \"Asthma\", \"TargetId\": \"t4\"}]}");
        write(new File(base, "meta/targets.json"), "{\"t1\": {\"title\": \"Hypertension\", \"Target\": \"cardio/hypertension.html\"}}");
        new File(base, "logo").mkdirs();
        // A small 30x45 PNG at the poster path is enough for loadCoverImage to return an image.
        try (FileOutputStream out = new FileOutputStream(new File(base, "logo/PosterImage.png"))) {
            Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<HierarchicalList> lists = api.listChildren("anonymous", "lonestar.sample", false);
        assertEquals("Index", lists.get(0).getDisplayName());
        // The Favorites & Notes list follows the one list declared in indexlist.json.
        assertEquals("Favorites & Notes", lists.get(1).getDisplayName());
        assertEquals("file://" + base + "/content/cardio/hypertension.html",
                api.getTopicForPage("anonymous", "lonestar.sample", "t1", false).getTopicUrl());
        // The lookup matches on the file name alone, without the cardio folder.
        assertEquals("t1", api.getTopicByUrl("anonymous", "lonestar.sample", "hypertension.html", false).getTargetId());

        // A one-element array lets the anonymous parser hand its result out; the test relies on
        // join returning only after onComplete has run.
        final ParseResult[] found = new ParseResult[1];
        Parser parser = new Parser() {
            @Override
            public void onComplete(Parser parser, ParseResult result) {
                found[0] = result;
            }

            @Override
            public void onPartialComplete(Parser parser, ParseResult partialResult) {
            }
        };
        // The query "heart" keeps one of the two index items: Heart Failure matches and Asthma
        // does not.
        api.loadHierarchicalList("anonymous", "lonestar.sample", lists.get(0), false, "heart", parser);
        parser.join();
        assertEquals(1, found[0].items.size());
        assertEquals("Heart Failure", found[0].items.get(0).Name);

        assertNotNull(api.loadCoverImage("anonymous", "lonestar.sample", false));
    }

    @Test
    public void receiptsStayWithTheirCustomerUntilCleared() {
        TitleManagerApi api = DevicePart.connectTitleService();
        String purchase = "{\"productId\": \"com.telbeza.lonestar.ed20\", \"orderId\": \"GPA.1\"}";
        // A saved purchase is held as the customer's pending receipt; the customer owns no title
        // until the receipt itself is saved.
        api.savePurchase("anonymous", purchase, "com.telbeza.lonestar.ed20");
        assertEquals(purchase, api.getPendingReceipt("anonymous"));
        assertFalse(api.hasTitle("anonymous"));

        api.saveReceipt("anonymous",
                "{\"productId\": \"com.telbeza.lonestar.ed20\", \"orderId\": \"GPA.1\", \"purchaseTime\": \"1700000000000\"}");
        assertTrue(api.hasTitle("anonymous"));
        assertNull(api.getPendingReceipt("anonymous"));
        // The page list holds the product id and then the edition; the transaction holds the order
        // id and then the purchase time.
        assertArrayEquals(new String[] {"com.telbeza.lonestar.ed20", "ed20"}, api.getPageList("anonymous"));
        assertArrayEquals(new String[] {"GPA.1", "1700000000000"}, api.getPurchasedTransaction("anonymous"));
        assertEquals(Arrays.asList("com.telbeza.lonestar.ed20"), api.getTargetIds("anonymous"));

        // The receipt stays with the account that it was verified for.
        api.transferUserData("anonymous", "42", true);
        assertTrue(api.hasTitle("anonymous"));
        assertFalse(api.hasTitle("42"));

        // A purchase is saved again so the clear below has a pending receipt to leave in place.
        api.savePurchase("anonymous", purchase, "com.telbeza.lonestar.ed20");
        api.clearUserData("anonymous");
        assertFalse(api.hasTitle("anonymous"));
        // A purchase whose receipt is not saved yet survives the clear.
        assertEquals(purchase, api.getPendingReceipt("anonymous"));
    }

    @Test
    public void connectFailsWhenNoServiceAnswers() {
        // With the service component removed there is nothing to bind, so connect throws
        // ClientStateException; fail() catches a connect that returns normally.
        shadowOf(context.getPackageManager()).removeService(new ComponentName(context, TitleManagerService.class));
        try {
            new TitleManagerConnection(context).connect(new ConnectionListener() {
                @Override
                public void onConnected() {
                }

                @Override
                public void onDisconnected() {
                }
            });
            fail();
        } catch (ClientStateException expected) {
        }
    }
}
