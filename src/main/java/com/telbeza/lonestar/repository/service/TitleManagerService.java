/*
 * Answers the ITitleManagerService binder from files on disk; the only state kept between calls is
 * one TitleRepository per unpacked title folder. Content calls go through repository(), which
 * builds the repository again when meta/indexlist.json has a new modification time. Catalog calls
 * parse the catalog file on every call. Receipt calls list, read and write the customer's Receipts
 * and PendingReceipts folders. File errors are swallowed: bad JSON becomes an empty object, an
 * unreadable file null, and a missing folder an empty listing.
 */
package com.telbeza.lonestar.repository.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.telbeza.lonestar.remote.ITitleManagerService;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.repository.models.Catalog;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Title;
import com.telbeza.lonestar.repository.models.Topic;
import com.telbeza.lonestar.titlemanager.client.content.TitleRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

/**
 * The title service that TitleManagerConnection binds, in the app's own process. Index lists,
 * topics, search and the cover image come from the unpacked title through TitleRepository; the
 * title and the catalog from the catalog file; receipts and purchases from each customer's folder
 * under the base folder: <base>/<customerId>/Receipts and <base>/<customerId>/PendingReceipts.
 */
public class TitleManagerService extends Service {

    private static final String RECEIPTS = "Receipts";
    private static final String PENDING_RECEIPTS = "PendingReceipts";

    /**
     * Both maps are keyed by the title folder path and touched only inside the synchronized
     * repository(), which keeps them in step.
     */
    private final Map<String, TitleRepository> repositories = new HashMap<>();
    /**
     * The modification time of meta/indexlist.json when the cached repository was made, 0 if the
     * file did not exist then.
     */
    private final Map<String, Long> repositoryVersions = new HashMap<>();

    private final ITitleManagerService.Stub binder = new ITitleManagerService.Stub() {

        @Override
        public String[] listIdentifiers(String customerId) {
            JSONObject receipt = lastReceipt(customerId);
            if (receipt == null) {
                return null;
            }
            String productId = receipt.optString("productId");
            // Gives the full product id and the part after its last dot: "a.b.full" yields
            // {"a.b.full", "full"}; an id without a dot appears twice, and a receipt without
            // productId gives two empty strings.
            return new String[]{productId, productId.substring(productId.lastIndexOf(".") + 1)};
        }

        @Override
        public List<String> listChapters(String customerId) {
            List<String> productIds = new ArrayList<>();
            // One entry per receipt file; a file that does not parse as JSON adds an empty string.
            for (File file : listFiles(receiptsDir(customerId))) {
                productIds.add(readJson(file).optString("productId"));
            }
            return productIds;
        }

        @Override
        public List<HierarchicalList> listHierarchies(String customerId, String titleKey,
                boolean hasAccess) {
            // hasAccess picks the Full or Sample folder, so the same titleKey reads different
            // content for full and sample users.
            return repository(customerId, titleKey, hasAccess)
                    .getIndexItems(TitleManagerService.this, titleKey);
        }

        @Override
        public Topic loadTopic(String customerId, String titleKey, String targetId,
                boolean hasAccess) {
            return repository(customerId, titleKey, hasAccess)
                    .getTopicById(TitleManagerService.this, targetId);
        }

        @Override
        public String[] listPageNames(String customerId) {
            JSONObject receipt = lastReceipt(customerId);
            if (receipt == null) {
                return null;
            }
            // orderId then purchaseTime, both from the same receipt; a missing key gives an empty
            // string.
            return new String[]{receipt.optString("orderId"), receipt.optString("purchaseTime")};
        }

        /**
         * Hands one customer's folder (unpacked title, pending purchases) on to another. Receipts
         * stay with the account that they were verified for.
         */
        @Override
        public void transferUserData(String fromUserId, String toUserId, boolean enabled) {
            // Every entry of the old folder except Receipts is merged into the new one, and files
            // already at the destination are replaced.
            for (File file : listFiles(customerDir(fromUserId))) {
                if (!file.getName().equals(RECEIPTS)) {
                    moveInto(file, new File(customerDir(toUserId), file.getName()));
                }
            }
        }

        @Override
        public Bitmap getCoverImage(String customerId, String titleKey, boolean hasAccess) {
            return repository(customerId, titleKey, hasAccess)
                    .getCoverImage(TitleManagerService.this, titleKey);
        }

        @Override
        public boolean isAvailable(String customerId) {
            // True as soon as any file exists in Receipts, whatever it holds.
            return listFiles(receiptsDir(customerId)).length > 0;
        }

        @Override
        public void clearUserData(String customerId) {
            // Receipts and the full edition go. The sample stays, and so do purchases not yet
            // uploaded: nothing else holds them until their receipt is saved.
            String sample = new File(AppStorage.getRootDirPath(TitleManagerService.this,
                    customerId, false)).getName();
            // sample holds only the last path part, "Sample", so the folder with that name
            // directly under the customer folder is kept.
            for (File file : listFiles(customerDir(customerId))) {
                if (!file.getName().equals(PENDING_RECEIPTS) && !file.getName().equals(sample)) {
                    delete(file);
                }
            }
        }

        @Override
        public Topic resolveTopic(String customerId, String titleKey, String topicTitle,
                boolean hasAccess) {
            return repository(customerId, titleKey, hasAccess)
                    .getTopicByTitle(TitleManagerService.this, topicTitle);
        }

        @Override
        public void deleteEntry(String customerId, String receipt) {
            // Named after the receipt's productId, so a new receipt for the same product replaces
            // the old file; one that is not JSON or lacks productId is saved as Receipts.json.
            String name = parse(receipt).optString("productId", RECEIPTS);
            write(new File(receiptsDir(customerId), name + ".json"), receipt);
            // The uploaded purchase is now backed by this receipt.
            delete(new File(customerDir(customerId), PENDING_RECEIPTS));
        }

        @Override
        public void saveNote(String customerId, String receiptData, String productId) {
            // One pending file per product id; saving again for the same product overwrites it.
            write(new File(new File(customerDir(customerId), PENDING_RECEIPTS),
                    productId + ".json"), receiptData);
        }

        @Override
        public String getPath(String customerId) {
            File latest = null;
            for (File file : listFiles(new File(customerDir(customerId), PENDING_RECEIPTS))) {
                // The newest pending file by modification time wins, and >= lets a file listed
                // later win a tie; the result is null when there is none or it can't be read.
                if (latest == null || file.lastModified() >= latest.lastModified()) {
                    latest = file;
                }
            }
            return latest == null ? null : read(latest);
        }

        @Override
        public Topic findTopic(String customerId, String titleKey, String url,
                boolean hasAccess) {
            // The topic viewer asks with the path under content/ ("/a/t.html"), which a Target
            // such as "a/t.html" holds without its leading "/".
            return repository(customerId, titleKey, hasAccess)
                    .getTopicByUrl(TitleManagerService.this, url.startsWith("/") ? url.substring(1) : url);
        }

        @Override
        public Title getTitle(String productKey) {
            JsonObject catalog = readCatalog();
            JsonObject titles = catalog == null ? null : catalog.getAsJsonObject("titles");
            // Null when there is no catalog, no titles object, or no entry for productKey, since
            // Gson returns null for a null element.
            return titles == null ? null : new Gson().fromJson(titles.get(productKey), Title.class);
        }

        @Override
        public Catalog getCatalog() {
            JsonObject catalog = readCatalog();
            // Gson ignores the titles object because Catalog maps only products.
            return catalog == null ? null : new Gson().fromJson(catalog, Catalog.class);
        }

        @Override
        public boolean isReady() {
            // True as soon as either the stored or the bundled catalog parses.
            return readCatalog() != null;
        }

        @Override
        public HierarchicalList fetchHierarchy(String customerId, String titleKey,
                HierarchicalList list, boolean hasAccess, String searchText, Parser parser) {
            // The Parser goes on to the repository together with the list to fill and the search
            // text.
            return repository(customerId, titleKey, hasAccess)
                    .searchInTitle(TitleManagerService.this, titleKey, list, searchText, parser);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * One repository per unpacked title, made again once the title has been unpacked anew.
     */
    private synchronized TitleRepository repository(String customerId, String titleKey,
            boolean hasAccess) {
        // For customer c1 with access and key t1, this gives <base>/c1/Full/t1.
        String basePath = AppStorage.getRootDirPath(this, customerId, hasAccess)
                + File.separator + titleKey;
        // lastModified is 0 while the title is not unpacked, so a repository made before unpacking
        // is replaced once the file appears.
        long version = new File(basePath, "meta" + File.separator + "indexlist.json").lastModified();
        TitleRepository repository = repositories.get(basePath);
        // The stored Long is unboxed for this comparison; it is present whenever a repository is,
        // as both maps are filled together.
        if (repository == null || repositoryVersions.get(basePath) != version) {
            repository = new TitleRepository(titleKey, basePath);
            repositories.put(basePath, repository);
            repositoryVersions.put(basePath, version);
        }
        return repository;
    }

    /**
     * The catalog that CatalogContentsUpdateService stored, else the one shipped in the assets:
     * {"titles": {"<product key>": Title}, "products": [Product]}. Null when neither reads.
     */
    private JsonObject readCatalog() {
        try {
            File stored = CatalogContentsUpdateService.getCatalogFile(this);
            // A stored catalog that exists but does not parse goes to the catch and gives null,
            // without trying the asset.
            if (stored.exists()) {
                return JsonParser.parseString(FileUtils.readFile(this, stored.getPath()))
                        .getAsJsonObject();
            }
            try (InputStream in = getAssets().open("catalog.json")) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private File customerDir(String customerId) {
        return new File(AppStorage.getBaseDirPath(this), customerId);
    }

    private File receiptsDir(String customerId) {
        return new File(customerDir(customerId), RECEIPTS);
    }

    /** The receipt that decides the edition: the last one listed, as the downloader reads it. */
    private JSONObject lastReceipt(String customerId) {
        File[] files = listFiles(receiptsDir(customerId));
        // A missing or empty Receipts folder gives null, which listIdentifiers and listPageNames
        // pass on.
        return files.length == 0 ? null : readJson(files[files.length - 1]);
    }

    private static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles is null for a missing folder or a plain file; the empty array lets callers
        // loop without checks and ends the recursion in delete.
        return files == null ? new File[0] : files;
    }

    private JSONObject readJson(File file) {
        return parse(read(file));
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // Bad or null text gives an empty object, so optString calls return their defaults
            // instead of throwing.
            return new JSONObject();
        }
    }

    private String read(File file) {
        try {
            return FileUtils.readFile(this, file.getAbsolutePath());
        } catch (IOException e) {
            // Null on any read failure; parse turns that into an empty object.
            return null;
        }
    }

    private static void write(File file, String text) {
        // Parent folders are made first, as Receipts and PendingReceipts may not exist yet; a
        // write failure is only logged.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Moves a file, or every file of a folder, into another, merging sub-folders. */
    private static void moveInto(File from, File to) {
        // Stops a file from being moved onto itself, where the delete below would remove its only
        // copy.
        if (from.equals(to)) {
            return;
        }
        if (from.isFile()) {
            to.getParentFile().mkdirs();
            // The destination is removed first so the moved file takes its place.
            to.delete();
            from.renameTo(to);
            return;
        }
        for (File file : listFiles(from)) {
            moveInto(file, new File(to, file.getName()));
        }
        // Removes the source folder only once it is empty; if a rename failed, the file stays and
        // this delete does nothing.
        from.delete();
    }

    private static void delete(File file) {
        // Children go first because File.delete removes only empty folders; a plain file has no
        // children and is deleted directly.
        for (File child : listFiles(file)) {
            delete(child);
        }
        file.delete();
    }
}
