package com.telbeza.lonestar.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.util.AppPrefs;

import java.io.File;

import org.json.JSONObject;

/**
 * The signed-in account: its customer id, its user data (the notes file that backup posts and
 * restore writes back), and whether it owns the full edition.
 */
public class AccountManager {

    private static AccountManager instance;
    private final Context context;

    private AccountManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    /**
     * The customer id of the account ("anonymous" when none is linked).
     */
    public String getAccount() {
        return AppPrefs.getCustomerId();
    }

    /**
     * The user's notes and form data, or null when there are none yet.
     */
    public JSONObject getUserData() {
        String path = context.getFilesDir() + "/Notes/latest_common.json";
        try {
            return FileUtils.fileExists(path) ? new JSONObject(FileUtils.readFile(context, path)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows the message to the user. Services call this from their worker thread.
     */
    public void showNotification(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Whether the title and the user data follow the account on sign-in and sign-out, and pending
     * receipts are uploaded for it: accounts are on in both variants.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Whether the account owns the full edition: a stored receipt, a serial number or a voucher.
     */
    public Boolean isSubscribed() {
        File[] receipts = new File(AppStorage.getBaseDirPath(context) + File.separator
                + getAccount() + File.separator + "Receipts").listFiles();
        return (receipts != null && receipts.length > 0) || AppPrefs.getSerialNumberAvailable()
                || AppPrefs.getVoucherBasedPurchase();
    }

    /**
     * Whether an account is linked.
     */
    public Boolean isLoggedIn() {
        return AppPrefs.isAccountLinked();
    }
}
