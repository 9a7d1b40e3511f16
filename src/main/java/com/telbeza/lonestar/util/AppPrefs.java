/*
 * Static accessors that read and write single values in the app's default SharedPreferences file,
 * fetched through StandaloneApplication.getAppContext() on every call, so the class holds no state
 * of its own. Each key is a public constant that a getter and setter must share. Missing keys fall
 * back to fixed defaults: false for flags, -1 for the last selected index, 0 for the other ints,
 * null for purchase strings, "0" for the catalog datetime and "anonymous" for customer id and
 * username. Favorites, history and the current download entity are stored as Gson JSON strings and
 * decoded on read. Every write uses apply, so later reads see the new value at once while the disk
 * write finishes in the background.
 */
package com.telbeza.lonestar.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telbeza.lonestar.StandaloneApplication;
import com.telbeza.lonestar.models.DownloadEntity;
import com.telbeza.lonestar.models.HistoryItem;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AppPrefs {
    /**
     * The string values, not the constant names, are the keys saved on the device. Changing a
     * value makes data saved under it unreachable, and several values differ from their names:
     * this history key is stored as "pref_history_items".
     */
    public static final String PREF_CURRENT_TIMESTAMP = "pref_current_timestamp";
    public static final String PREF_CATALOG_UPDATE_DATETIME = "pref_catalog_update_datetime";
    public static final String PREF_TOPIC_HISTORY_ITEMS = "pref_history_items";
    public static final String PREF_SEARCH_IN_TOPIC_HISTORY_ITEMS = "pref_search_in_topic_history";
    public static final String PREF_FAVORITE_TOPIC_ITEMS = "pref_favorite_topics";
    public static final String PREF_UPDATE_DIALOG_SHOWN = "pref_update_dialog_shown";
    public static final String PREF_TOPIC_FONT_SIZE = "pref_topic_webview_font_size";

    /**
     * Unlike its neighbours this key is upper case, and it must stay exactly as written or the
     * saved flag is no longer found.
     */
    public static final String PREF_IS_INDICES_AVAILABLE = "PREF_INDICES_AVAILABLE";

    //Attributes for purchase and restore
    public static final String PREF_SML_INSTALLED = "pref_sml_installed";
    public static final String PREF_SML_SERIAL_NUMBER_AVAILABLE = "pref_serial_number_available";
    public static final String PREF_SKYSCAPE_ACCOUNT_LINK = "pref_skyscape_account_link";
    public static final String PREF_SKYSCAPE_CUSTOMERID = "pref_skyscape_customerid";
    public static final String PREF_SKYSCAPE_USERNAME = "pref_skyscape_username";
    public static final String PREF_PURCHASE_RECEIPT_AVAILABLE = "pref_receipt_available";
    /**
     * The backup and restore flags are plain stored booleans, so a flag set to true stays true
     * across restarts until its setter writes false.
     */
    public static final String PREF_BACKUP_PROGRESS = "pref_backup_progress";
    public static final String PREF_RESTORE_PROGRESS = "pref_restore_progress";
    public static final String PREF_RESTORE_SUCCESS_STATUS = "pref_restore_success_status";
    public static final String PREF_PURCHASE_ATTEMPTED = "pref_purchase_attempted";

    //Attributes for custom voucher flow
    public static final String PREF_DO_NOT_SHOW_CUSTOM_VOUCHER_SPLASH = "pref_do_not_show_custom_voucher_splash";
    public static final String PREF_EULA_SHOWN = "pref_eula_shown";
    public static final String PREF_PURCHASE_CONTENT_TAP_COUNT = "pref_purchase_content_tap_count";
    public static final String PREF_PURCHASED_EDITION = "pref_purchased_edition";
    public static final String PREF_PURCHASED_PRODUCT_ID = "pref_purchased_product_id";
    public static final String PREF_PURCHASED_TRANSACTION_ID = "pref_purchased_transaction_id";
    public static final String PREF_PURCHASED_TRANSACTION_DATE = "pref_purchased_transaction_date";
    public static final String PREF_DEFAULT_VOUCHER_DAYS = "pref_default_voucher_days";
    public static final String PREF_LAST_SELECTED_INDEX = "pref_last_selected_index";

    //Shared preferences to track "VoucherBasedPurchase" attribute
    public static final String PREF_VOUCHER_BASED_PURCHASE = "pref_voucher_based_purchase";

    //Preferences related to mixpanel
    public static final String PREF_MIXPANEL_ALIAS_SET = "pref_mixpanel_alias_set";
    public static final String PREF_MIXPANEL_SERVER_PROPERTIES_SET = "pref_mixpanel_server_props_set";

    //Pref related to number of topics
    public static final String PREF_TOPIC_COUNT = "pref_topic_count";
    /**
     * Holds a whole DownloadEntity serialized to JSON by setCurrentDownloadEntity, not a single
     * field.
     */
    public static final String PREF_CURRENT_DOWNLOADENTITY = "pref_current_downloadentity";
    public static final String PREF_RATE_APP_DISABLE = "pref_rate_app_disable";

    /**
     * Reads the flag that setRated writes. With the key absent it returns false, so a fresh
     * install counts as not rated.
     */
    public static boolean hasRated() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_RATE_APP_DISABLE, false);
    }

    /**
     * Declared as a boxed Boolean, but getBoolean yields a primitive with default false, so the
     * result is never null.
     */
    public static Boolean isReceiptAvailable() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_PURCHASE_RECEIPT_AVAILABLE, false);
    }


    public static Boolean getRestoreProgress() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_RESTORE_PROGRESS, false);
    }

    public static boolean getRestoreSuccessStatus() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_RESTORE_SUCCESS_STATUS, false);
    }

    public static Boolean getSmlInstalled() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_SML_INSTALLED, false);
    }

    public static Boolean getSerialNumberAvailable() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_SML_SERIAL_NUMBER_AVAILABLE, false);
    }

    /**
     * Defaults to false. SkyscapeLinks resets the username and customer id to "anonymous" whenever
     * this reads false.
     */
    public static Boolean isAccountLinked() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_SKYSCAPE_ACCOUNT_LINK, false);
    }

    /**
     * Read with default false, so a purchase counts as not voucher based until
     * setVoucherBasedPurchase(true) has been applied.
     */
    public static Boolean getVoucherBasedPurchase() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(AppPrefs.PREF_VOUCHER_BASED_PURCHASE, false);
    }

    /**
     * Stores the current wall-clock time in milliseconds since the epoch, and getRatingPromptDate
     * turns the same key back into a Date. Each call overwrites the earlier value.
     */
    public static void saveCurrentTimestamp() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        Long timestamp = new Date().getTime();
        prefs.edit().putLong(PREF_CURRENT_TIMESTAMP, timestamp).apply();
    }

    /**
     * Returns the string "0", not null, when no datetime was saved, so callers can use the result
     * without a null check.
     */
    public static String getCatalogUpdateDatetime() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getString(PREF_CATALOG_UPDATE_DATETIME, "0");
    }

    /**
     * Paired with getLastSelectedIndex, which returns -1 until this has run once.
     */
    public static void setLastSelectedIndex(int index) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putInt(PREF_LAST_SELECTED_INDEX, index)
                .apply();
    }

    /**
     * Serializes the entity with a new default Gson each time and replaces the previous JSON
     * completely; fields are not merged with what was stored.
     */
    public static void setCurrentDownloadEntity(DownloadEntity obj) {
        Gson gson = new GsonBuilder().create();
        String str = gson.toJson(obj);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_CURRENT_DOWNLOADENTITY, str).apply();
    }

    /**
     * The Boolean argument is unboxed for putBoolean, so passing null throws NullPointerException
     * and nothing is stored. The other Boolean setters behave the same way.
     */
    public static void setBackupProgress(Boolean status) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_BACKUP_PROGRESS, status).apply();
    }

    /**
     * Passing null removes the key, after which getCatalogUpdateDatetime falls back to "0" again.
     */
    public static void setCatalogUpdateDatetime(String catalogUpdateDatetime) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit()
                .putString(PREF_CATALOG_UPDATE_DATETIME, catalogUpdateDatetime).apply();
    }

    /**
     * Replaces the whole stored set, so terms left out of the argument are lost. Passing null
     * removes the key, and the next getSearchHistory returns an empty set.
     */
    public static void setSearchHistory(Set<String> searchInTopicHistory) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(AppPrefs.PREF_SEARCH_IN_TOPIC_HISTORY_ITEMS, searchInTopicHistory);
        editor.apply();
    }

    /**
     * Defaults to false, so indices count as unavailable until setIndicesAvailable(true) has been
     * applied.
     */
    public static boolean isIndicesAvailable() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_IS_INDICES_AVAILABLE, false);
    }

    public static void setIndicesAvailable(boolean isAvailable) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_IS_INDICES_AVAILABLE, isAvailable).apply();
    }

    /**
     * Writes the entire array as one JSON string, replacing the old list. An empty array is stored
     * as "[]" and read back as an empty array, which ItemListBuilder treats the same as no
     * favorites.
     */
    public static void setFavoriteTopics(HistoryItem[] obj) {
        Gson gson = new GsonBuilder().create();
        String str = gson.toJson(obj);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_FAVORITE_TOPIC_ITEMS, str).apply();
    }

    /**
     * With the key absent the stored string is null and Gson returns null, so callers must handle
     * a missing entity. Text that is not valid JSON for DownloadEntity makes Gson throw instead.
     */
    public static DownloadEntity getCurrentDownloadEntity() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        String json = prefs.getString(PREF_CURRENT_DOWNLOADENTITY, null);
        Gson gson = new GsonBuilder().create();

        return gson.fromJson(json, DownloadEntity.class);
    }

    /**
     * Paired with getDefaultVoucherDays, which returns 0 when this was never called.
     */
    public static void setDefaultVoucherDays(int days) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putInt(PREF_DEFAULT_VOUCHER_DAYS, days).apply();
    }

    public static void setEulaShown(Boolean eulaShown) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_EULA_SHOWN, eulaShown).apply();
    }

    /**
     * A null edition removes the key, so getPurchasedEdition returns null again.
     */
    public static void setPurchasedEdition(String edition) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_PURCHASED_EDITION, edition).apply();
    }

    /**
     * Stores whether the update dialog was shown. shouldShowUpdateDialog returns the inverse, so
     * writing true suppresses the dialog.
     */
    public static void setUpdateDialogShown(boolean isShown) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_UPDATE_DIALOG_SHOWN, isShown).apply();
    }

    /**
     * Uses the same JSON scheme as setFavoriteTopics but under the history key. The array's order
     * is kept, and ItemListBuilder lists entries in that order.
     */
    public static void setHistoryItems(HistoryItem[] obj) {
        Gson gson = new GsonBuilder().create();
        String str = gson.toJson(obj);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_TOPIC_HISTORY_ITEMS, str).apply();
    }

    public static Boolean getDoNotShowCustomVoucherSplash() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(AppPrefs.PREF_DO_NOT_SHOW_CUSTOM_VOUCHER_SPLASH, false);
    }

    /**
     * Stores the tap count under the purchase-content tap key. getAccessCount reads that same key
     * and returns 0 until a value is stored.
     */
    public static void setAccessCount(int tapCount) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putInt(PREF_PURCHASE_CONTENT_TAP_COUNT, tapCount)
                .apply();
    }

    public static void setMixpanelAliasSet(Boolean aliasSet) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_MIXPANEL_ALIAS_SET, aliasSet).apply();
    }

    public static void setPurchasedProductId(String productId) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_PURCHASED_PRODUCT_ID, productId).apply();
    }

    /**
     * Overwrites the count outright; incrementTopicViewCount is the path that reads, adds one and
     * writes.
     */
    public static void setTopicViewCount(int num) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());

        prefs.edit().putInt(PREF_TOPIC_COUNT, num).apply();
    }

    public static void setMixpanelServerPropsSet(Boolean serverPropsSet) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_MIXPANEL_SERVER_PROPERTIES_SET, serverPropsSet).apply();
    }

    /**
     * The transaction date is kept as the caller's string, with no parsing or format check.
     * getPurchasedTransactionDate returns it unchanged, or null.
     */
    public static void setPurchasedTransactionDate(String date) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_PURCHASED_TRANSACTION_DATE, date).apply();
    }

    /**
     * Returns null, not an empty array, when favorites were never saved. ItemListBuilder checks
     * for both null and zero length before building the group.
     */
    public static HistoryItem[] getFavoriteTopics() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        String json = prefs.getString(PREF_FAVORITE_TOPIC_ITEMS, null);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, HistoryItem[].class);
    }

    /**
     * The font size is stored as given, with no range check. getFontSize returns 0 until a value
     * has been saved.
     */
    public static void setFontSize(int currentFontSize) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putInt(PREF_TOPIC_FONT_SIZE, currentFontSize)
                .apply();
    }

    public static void setPurchaseAttempted(Boolean purchaseAttempted) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_PURCHASE_ATTEMPTED, purchaseAttempted).apply();
    }

    public static void setPurchasedTransactionId(String transactionId) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_PURCHASED_TRANSACTION_ID, transactionId).apply();
    }

    /**
     * Null when no history was saved; a saved empty array comes back with length 0.
     */
    public static HistoryItem[] getHistoryItems() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        String json = prefs.getString(PREF_TOPIC_HISTORY_ITEMS, null);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, HistoryItem[].class);
    }

    public static void setReceiptAvailable(Boolean receiptAvailable) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_PURCHASE_RECEIPT_AVAILABLE, receiptAvailable).apply();
    }

    /**
     * A null id removes the key, and getCustomerId then reports "anonymous" again.
     */
    public static void setCustomerId(String customerId) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_SKYSCAPE_CUSTOMERID, customerId).apply();
    }

    /**
     * Rebuilds a Date from the millisecond value that saveCurrentTimestamp stored. If that never
     * ran, the default 0 gives a Date at the epoch, earlier than any saved time.
     */
    public static Date getRatingPromptDate() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        Long timestamp = prefs.getLong(PREF_CURRENT_TIMESTAMP, 0);
        return new Date(timestamp);
    }

    public static void setRestoreProgress(Boolean status) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_RESTORE_PROGRESS, status).apply();
    }

    public static void setUsername(String username) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putString(PREF_SKYSCAPE_USERNAME, username).apply();
    }

    /**
     * Returns -1 when nothing was saved. That value lies outside every 0-based position, so
     * callers can tell that no index was chosen.
     */
    public static int getLastSelectedIndex() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getInt(PREF_LAST_SELECTED_INDEX, -1);
    }

    public static void setRestoreSuccessStatus(Boolean status) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_RESTORE_SUCCESS_STATUS, status).apply();
    }

    public static int getDefaultVoucherDays() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getInt(PREF_DEFAULT_VOUCHER_DAYS, 0);
    }

    public static void setSmlInstalled(Boolean isInstalled) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_SML_INSTALLED, isInstalled).apply();
    }

    /**
     * Returns 0 until setAccessCount has stored a value under the tap-count key.
     */
    public static int getAccessCount() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getInt(PREF_PURCHASE_CONTENT_TAP_COUNT, 0);
    }

    public static void setSerialNumberAvailable(Boolean snAvailable) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_SML_SERIAL_NUMBER_AVAILABLE, snAvailable).apply();
    }

    /**
     * Null until setPurchasedEdition stores a value. ItemListBuilder.findTopic joins this to the
     * product key for purchased titles.
     */
    public static String getPurchasedEdition() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getString(PREF_PURCHASED_EDITION, null);
    }

    /**
     * Whatever the argument is called, it is stored as the account-link flag. isAccountLinked
     * reads that flag, and the account sync in SkyscapeLinks checks it before keeping the saved
     * username and customer id.
     */
    public static void setAccountLinked(Boolean requiresAccount) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_SKYSCAPE_ACCOUNT_LINK, requiresAccount).apply();
    }

    public static String getPurchasedProductId() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getString(PREF_PURCHASED_PRODUCT_ID, null);
    }

    public static void setVoucherBasedPurchase(Boolean isVoucherBased) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(AppPrefs.PREF_VOUCHER_BASED_PURCHASE, isVoucherBased).apply();
    }

    public static String getPurchasedTransactionDate() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getString(PREF_PURCHASED_TRANSACTION_DATE, null);
    }

    public static void setDoNotShowCustomVoucherSplash(Boolean doNotShow) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_DO_NOT_SHOW_CUSTOM_VOUCHER_SPLASH, doNotShow)
                .apply();
    }

    public static String getPurchasedTransactionId() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getString(PREF_PURCHASED_TRANSACTION_ID, null);
    }

    /**
     * Returns a copy of the stored set (a new empty set when the key is absent), so the caller may
     * add to it and pass it back to setSearchHistory.
     */
    public static Set<String> getSearchHistory() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return new HashSet<String>(prefs.getStringSet(AppPrefs.PREF_SEARCH_IN_TOPIC_HISTORY_ITEMS, new HashSet<String>()));
    }

    /**
     * The "anonymous" default is the same placeholder that SkyscapeLinks writes for an unlinked
     * account, so an absent key and a reset key read alike.
     */
    public static String getCustomerId() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getString(PREF_SKYSCAPE_CUSTOMERID, "anonymous");
    }

    public static String getUsername() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getString(PREF_SKYSCAPE_USERNAME,
                "anonymous");
    }

    public static int getTopicViewCount() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());

        return prefs.getInt(PREF_TOPIC_COUNT, 0);
    }

    public static int getFontSize() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());

        return prefs.getInt(PREF_TOPIC_FONT_SIZE, 0);
    }

    /**
     * Reads the current count through getTopicViewCount, which yields 0 when absent, and writes it
     * plus one. A first call stores 1, and a count of 4 becomes 5.
     */
    public static void incrementTopicViewCount() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        int topicCount = getTopicViewCount();

        prefs.edit().putInt(AppPrefs.PREF_TOPIC_COUNT, topicCount + 1).apply();
    }

    public static Boolean getBackupProgress() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_BACKUP_PROGRESS, false);

    }

    public static Boolean getEulaShown() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_EULA_SHOWN, false);
    }

    public static Boolean getMixpanelAliasSet() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_MIXPANEL_ALIAS_SET, false);
    }

    public static Boolean getMixpanelServerPropsSet() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_MIXPANEL_SERVER_PROPERTIES_SET, false);

    }

    /**
     * Package-private. Returns true on a fresh install and false once setUpdateDialogShown(true)
     * has been applied.
     */
    static boolean shouldShowUpdateDialog() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return !prefs.getBoolean(PREF_UPDATE_DIALOG_SHOWN, false);
    }

    public static Boolean getPurchaseAttempted() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        return prefs.getBoolean(PREF_PURCHASE_ATTEMPTED, false);
    }

    /**
     * Set by RatingDialog once the user has rated or declined; hasRated reads it.
     */
    public static void setRated(boolean rated) {
        // Writing false clears the flag, so hasRated returns false again.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(StandaloneApplication.getAppContext());
        prefs.edit().putBoolean(PREF_RATE_APP_DISABLE, rated).apply();
    }
}
