/*
 * Shared base for the app's screens: it runs the title download flow, the voucher splash screens,
 * voucher and content update requests, and backup/restore prompts. Static fields hold state that
 * every subclass instance shares, such as the current title, the voucher texts and a start counter
 * that lets the voucher splash show once each time the app returns to the foreground. A download
 * goes through updateContentAccess, then through the storage permission dialog and
 * onRequestPermissionsResult when needed, and then to resumeOldDownload, which chooses between
 * extracting, reattaching progress or downloading afresh. Splashes start in onResume and go
 * through showSplashFromConfig, which falls back to built-in HTML dialogs. The backup and restore
 * receivers are built in onCreate and registered only between onResume and onPause.
 */
package com.telbeza.lonestar.activities;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentTransaction;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.download.SkyscapeDownloadManager;
import com.telbeza.lonestar.fragments.SplashPopupDialog;
import com.telbeza.lonestar.fragments.TopicFragment;
import com.telbeza.lonestar.models.DownloadEntity;
import com.telbeza.lonestar.receivers.BackupReceiver;
import com.telbeza.lonestar.receivers.RestoreReceiver;
import com.telbeza.lonestar.remote.TitleManagerConnection;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.repository.models.Catalog;
import com.telbeza.lonestar.repository.models.Edition;
import com.telbeza.lonestar.repository.models.InAppProduct;
import com.telbeza.lonestar.repository.models.Title;
import com.telbeza.lonestar.service.CheckBackupService;
import com.telbeza.lonestar.service.RestoreService;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;
import com.telbeza.lonestar.util.DialogHelper;
import com.telbeza.lonestar.util.InternetChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static like the fields below, so a value set by one activity is seen by every other;
     * onResume only shows splashes when this equals ActivationType.VOUCHER_BASED.value, "2".
     */
    protected static String activationType;
    /**
     * Folder under the voucher directory that holds splash.json and the splash images;
     * showSplashFromConfig and splashFileExists both build their path from it.
     */
    protected static String contentDirName;
    protected static String voucherManifestPath;
    protected static String voucherZipPath;
    /**
     * These texts are placed into the fallback HTML splashes; hasComplimentName and hasCouponInfo
     * treat null, empty or the literal text "null" as absent.
     */
    protected static String complimentName;
    protected static String couponCode;
    protected static String discountPercent;
    protected static String purchaseUrl;
    /**
     * When true, the next voucher splash in onResume uses id sp1; onResume clears it afterwards,
     * and also clears it when no splash.json exists.
     */
    protected static boolean pendingSplash;
    /**
     * Raised by each onStart here and by a splash attempt in onResume, and reset to 0 in onStop
     * once the app has left the foreground; the splash is only tried when it is exactly 1.
     */
    protected static int activityStartCount = 0;
    private BackupReceiver backupReceiver;
    private RestoreReceiver restoreReceiver;
    /**
     * Kept in a field so the No button listener, which is created before the dialog exists, can
     * cancel it.
     */
    private Dialog restoreDialog;
    /**
     * Mirrors the InteractiveForm boolean resource; the receivers exist only when it is true, so
     * each lifecycle method rereads it before touching them.
     */
    boolean interactiveForm;
    /**
     * Title used for new download entries and for collecting product ids.
     */
    public static Title currentTitle;
    public static Catalog currentCatalog;
    /**
     * Each activity instance gets its own manager; resumeOldDownload drives it through
     * verifyZipFile, extractTitle, setupProgress and downloadTitle.
     */
    public SkyscapeDownloadManager downloader = new SkyscapeDownloadManager();

    /**
     * Opens the full-screen voucher splash with the image path and a duration in milliseconds;
     * CLEAR_TOP closes any activities above an existing instance of that screen.
     */
    private void openVoucherSplash(Long splashDuration, String splashImage) {
        Intent intent = new Intent(BaseActivity.this, VoucherSplashActivity.class);
        intent.putExtra("splash_image", splashImage);
        intent.putExtra("splash_duration", splashDuration);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showSplashDialog(String splashData, int autoHideDuration) {
        Bundle bundle = new Bundle();
        bundle.putString("SplashData", splashData);
        bundle.putInt("web_view_auto_hide_duration", autoHideDuration);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removing the earlier fragment in the same transaction means a repeated call replaces the
        // dialog instead of stacking a second one.
        androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("splashDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets Back close the dialog; show() commits this transaction.
        ft.addToBackStack((String) null);

        SplashPopupDialog newFragment = new SplashPopupDialog();
        newFragment.setArguments(bundle);
        newFragment.show(ft, "splashDialog");
    }

    /**
     * Returns true when the process whose name equals the package name has foreground importance;
     * a null process list counts as background.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used when splash.json or its image is missing: sp2 shows the compliment text with auto-hide
     * value 3, and sp3 shows the coupon purchase page with 0; sp1, or sp2/sp3 without their data,
     * shows nothing.
     */
    private void showFallbackSplash(String splashId) {
        if (splashId.equals("sp2") && hasComplimentName()) {
            String dataString = buildSplashHtml(complimentName);
            showSplashDialog(dataString, 3);
        } else if (splashId.equals("sp3") && hasCouponInfo()) {
            String dataString = buildPurchaseHtml();
            showSplashDialog(dataString, 0);
        }
    }

    /**
     * Puts the name, unchanged, in a centred heading after "Compliments of".
     */
    private String buildSplashHtml(String name) {
        return "<!doctype html><html><head><style> body { font-family:Helvetica !important; font-size:0.7em !important;background-color:#F9FBFE }</style><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" </head> <body><div style=\"text-align:center;color:#577684; position: fixed;top: 50%; left: 50%; transform: translate(-50%, -50%);\"><h1>Compliments of<br><br>" + name + "</h1></div></body></html>";
    }

    private void showSplashFromConfig(String splashId) {
        // Read once at the start; when it is set, a missing file or image leads to no splash at
        // all instead of a fallback.
        final boolean isDoNotShowCustomSplash = AppPrefs.getDoNotShowCustomVoucherSplash();
        String splashJsonFilePath = AppStorage.getVoucherDir(getApplicationContext()) + File.separator + contentDirName + File.separator + "splash.json";
        try {
            File f = new File(splashJsonFilePath);
            if (f.exists()) {
                String jsonString = FileUtils.readFile(getApplicationContext(), splashJsonFilePath);
                JSONObject jsonObject = new JSONObject(jsonString);
                // A splashId missing from the JSON, or a missing duration or splash_1X key, throws
                // and is caught below, so no splash is shown.
                JSONObject splashJsonObject = jsonObject.getJSONObject(splashId);
                Long splashDuration = splashJsonObject.getLong("duration");
                String splashImageFileName = splashJsonObject.getString("splash_1X");
                String splashImagePath = AppStorage.getVoucherDir(getApplicationContext()) + File.separator + contentDirName + File.separator + splashImageFileName;
                File splashImageFile = new File(splashImagePath);
                if (splashImageFile.exists()) {
                    // The JSON duration is in seconds; for example, 3 becomes 3000 ms for the
                    // splash activity.
                    Long duration = splashDuration * 1000;
                    openVoucherSplash(duration, splashImagePath);
                } else if (!isDoNotShowCustomSplash) {
                    showFallbackSplash(splashId);
                }
            } else if (!isDoNotShowCustomSplash) {
                showFallbackSplash(splashId);
            }
        } catch (Exception e) {
            // Read or parse failures are only logged; the screen carries on without a splash.
            e.printStackTrace();
        }

    }

    /**
     * Picks up a saved download state, or starts a new download. Existing entries first get their
     * zip checked, unless the title is already unpacked (status 5).
     */
    private void resumeOldDownload() {
        // The entry saved by an earlier run decides the path; null means no download has been
        // started.
        DownloadEntity downloadEntity = AppPrefs.getCurrentDownloadEntity();
        /*
         *   IF DOWNLOAD IS VERIFIED, START EXTRACTING
         *   IF DOWNLOAD IS NOT VERIFIED, REDOWNLOAD COMPLETE CONTENT.
         *   IF EXTRACTING, FIND INTERRUPTION AND EXTRACT ACCORDINGLY.
         */

        Log.i("BaseActivity", "checkOldDownload :: setDownloadEntity(downloadEntity) :: " + downloadEntity);

        if (downloadEntity != null) {
            Log.i("BaseActivity", "Download entity is not null ");
            /*Download is incomplete check integrity*/
            if (downloader.getDownloadStatus() != 2 && downloadEntity.getStatus() != 5) {
                boolean isDownloadVerified = downloader.verifyZipFile();
                if (isDownloadVerified) {
                    downloadEntity.setStatus(1);
                } else {
                    downloadEntity.setStatus(2);
                }
            }

            // Example: an entry saved with status 4 while the downloader does not report 2 has its
            // zip checked; a bad zip sets 2, which falls into the default branch and downloads
            // afresh.
            switch (downloadEntity.getStatus()) {
                case 1:
                case 3:
                    Log.i("BaseActivity", "switch case:: DOWNLOADED & EXTRACTING");
                    downloader.extractTitle();
                    // The verified zip is unpacked; the title is not downloaded again.
                    return;
                // There is no break here, so statuses 2 and 5 run the default branch too, which
                // starts a fresh download under a new status-4 entry.
                case 2:
                case 5:
                    Log.i("BaseActivity", "switch case:: EXTRACT_COMPLETED & INTERRUPTED");
                default:

                    // check network type;
                    if (InternetChecker.isWifiConnected() || AppUtils.isUnmeteredNetwork(BaseActivity.this)) {
                        Log.i("BaseActivity", "switch case:: default :: Wifi Data Usage");
                        // Status 4 is the in-progress value that case 4 below matches; the break
                        // then leads to downloadTitle at the end of the method.
                        AppPrefs.setCurrentDownloadEntity(new DownloadEntity(0L, currentTitle, 4));
                    } else {
                        Log.i("BaseActivity", "switch case:: default :: Mobile Data Usage");
                        DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        };

                        // On Ok the fresh entry is stored only now, so Cancel leaves the old entry
                        // in place.
                        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppPrefs.setCurrentDownloadEntity(new DownloadEntity(0L, currentTitle, 4));
                                downloader.downloadTitle();
                            }
                        };

                        DialogHelper.createDialog(
                                this,
                                "Network Usage",
                                "This device is currently connected to a metered network which may charge you for any data transferred\n\nDo you wish to Proceed?",
                                "Cancel",
                                negativeClickListener,
                                "Ok",
                                positiveClickListener)
                                .show();
                        // Returning here keeps the downloadTitle call at the end of the method
                        // from running before the user answers.
                        return;
                    }
                    break;
                case 4:
                    Log.i("BaseActivity", "switch case:: DOWNLOAD_INPROGRESS");
                    // With status 4 and the downloader reporting 2, only setupProgress is called
                    // and no new download is started.
                    downloader.setupProgress();
                    return;
            }

        } else {
            Log.i("BaseActivity", "Download entity is null");
            // new download
            // check network type;
            AppPrefs.setCurrentDownloadEntity(new DownloadEntity(0L, currentTitle, 4));
            // Only a connection that is up but not wifi asks first; with no connection at all the
            // code goes on to downloadTitle.
            if (!InternetChecker.isWifiConnected() && InternetChecker.isConnected()) {

                DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                };

                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.i("BaseActivity", "Download entity is null :: mobile data usage download title");
                        downloader.downloadTitle();
                    }
                };

                DialogHelper.createDialog(
                        this,
                        "Network Usage",
                        "This device is currently connected to a metered network which may charge you for any data transferred\n\nDo you wish to Proceed?",
                        "Cancel",
                        negativeClickListener,
                        "Ok",
                        positiveClickListener)
                        .show();
                return;
            } else {
                Log.i("BaseActivity", "Download entity is not null :: wifi data usage download title");
            }
        }
        // Reached by the wifi paths of both branches and by the no-connection case of the null
        // branch.
        downloader.downloadTitle();
    }

    /**
     * Builds the trial-ended page with the coupon code, the discount and a PURCHASE NOW link to
     * purchaseUrl; the values go into the markup unchanged.
     */
    private String buildPurchaseHtml() {
        return "<!doctype html><html><head> <style> body { font-family:Arial !important; font-size:@# !important;background-color:#F9FBFE }</style> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" </head> <body> <div style=\"text-align:center;color:#6d757c; position: fixed;top: 50%; left: 50%; transform: translate(-50%, -50%);\"> <p style=\"font-size:20px;\">Your free trail has ended. Please use coupon code \"" + couponCode
                + "\" and save \"" + discountPercent + "\" % </p><a style=\"text-decoration: none;font-weight:bold;color:white;\"href=\"" + purchaseUrl
                + "\"> <div style=\"background-color: #d41944; padding: 10px;text-align: center; display: block; margin:auto; border-radius: 5px; width: 150px; height: 18px;\">PURCHASE NOW</div></a> </div></body></html>";
    }

    /**
     * Takes the id of only the first in-app product of each edition and skips editions with no
     * product list as well as null ids; with no title or edition list the result is empty.
     */
    private ArrayList<String> collectProductIds() {
        ArrayList<String> productIds = new ArrayList<String>();
        if (currentTitle != null && currentTitle.getEditions() != null) {
            for (Edition edition : currentTitle.getEditions()) {
                ArrayList<InAppProduct> arrInAppProducts = edition.getInAppProducts();
                if (arrInAppProducts != null) {
                    InAppProduct inAppProduct = arrInAppProducts.get(0);
                    if (inAppProduct.getProductId() != null) {
                        productIds.add(inAppProduct.getProductId());
                    }
                }
            }
        }

        return productIds;
    }

    /**
     * The coupon code and the discount must both be present; for example, a code with discount
     * "null" shows no purchase page.
     */
    private boolean hasCouponInfo() {
        return couponCode != null && !couponCode.equals("null") && !couponCode.equals("") && discountPercent != null && !discountPercent.equals("null") && !discountPercent.equals("");
    }

    private boolean hasComplimentName() {
        return complimentName != null && !complimentName.equals("null") && !complimentName.equals("");
    }

    /**
     * Sends the voucher code (null means a lookup with no code) to the serial/voucher check, only
     * when connected; when offline this method sends nothing. A customer id of "anonymous" is sent
     * as "".
     */
    public void redeemVoucher(String titleName) {
        getApplicationContext().getPackageName();
        String productKey = getResources().getString(R.string.product_key_name);
        String customerId = AppPrefs.getCustomerId();
        if (customerId.equals("anonymous")) {
            customerId = "";
        }
        String userId = AppPrefs.getUsername();
        String versionNo = AppUtils.getAppVersion(getApplicationContext());

        ArrayList<String> productIds = collectProductIds();
        String productId = "";

        // Picks the first product id that contains the current edition text; for example, edition
        // "pro" among ids "a.basic" and "a.pro" gives "a.pro". A null title throws and is caught,
        // and like no match it leaves productId as "".
        try {
            String edition = currentTitle.getCurrentEdition();
            for (String id : productIds) {
                if (id.contains(edition)) {
                    productId = id;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The title name is sent as "" instead of null.
        if (titleName == null) {
            titleName = "";
        }

        // The isTablet resource decides the device type label sent with the request.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        String deviceType = isTablet ? "Tablet" : "Phone";

        String deviceModel = "";
        String deviceVendor = "";
        try {
            if (Build.MODEL != null) {
                deviceModel = Build.MODEL;
            }
            if (Build.MANUFACTURER != null) {
                deviceVendor = Build.MANUFACTURER;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (InternetChecker.isConnected()) {
            TitleManagerConnection.checkSnOrVoucherAvailability(this.getApplicationContext(), productKey, customerId, userId, versionNo, productId, productIds, titleName, deviceType, deviceModel, deviceVendor);
        }
    }

    /**
     * Starts the voucher splash images update, unless offline or any argument is null.
     */
    public void updateVoucherSplash(String voucherCode, String manifestPath, String zipPath) {
        getApplicationContext().getPackageName();
        if (InternetChecker.isConnected() && voucherCode != null && manifestPath != null && zipPath != null)
            TitleManagerConnection.startVoucherSplashUpdate(this.getApplicationContext(), voucherCode, manifestPath, zipPath);
    }

    /**
     * Opens the web view screen on the given URL and passes, as extras, whether the close button
     * and the bottom toolbar are enabled.
     */
    public void openWebView(String url, boolean isCloseEnable, boolean isBottomToolbarEnabled) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("web_view_url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("is_bottom_toolbar_enable", isBottomToolbarEnabled);
        intent.putExtra("is_close_enable", isCloseEnable);
        startActivity(intent);
    }

    /**
     * Starts CheckBackupService with the user id in the user_id extra.
     */
    protected void startBackup(String userId) {
        Intent backupService = new Intent(this, CheckBackupService.class);
        backupService.putExtra("user_id", userId);
        startService(backupService);
    }

    /**
     * Shows the restore-started message first, then starts RestoreService for the given user id.
     */
    protected void startRestore(String userId) {
        Toast.makeText(this, getResources().getString(R.string.msg_restore_started), Toast.LENGTH_SHORT).show();
        Intent restoreService = new Intent(this, RestoreService.class);
        restoreService.putExtra("user_id", userId);
        startService(restoreService);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers are only built when the InteractiveForm flag is set; otherwise the fields
        // stay null.
        interactiveForm = getResources().getBoolean(R.bool.InteractiveForm);
        if (interactiveForm) {
            backupReceiver = new BackupReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The customer id is read when the broadcast arrives, so the restore uses the
                    // id stored at that moment.
                    boolean isBackupAvailable = intent.getExtras().getBoolean("is_backup_available");
                    final String userId = AppPrefs.getCustomerId();
                    if (isBackupAvailable) {
                        final String appName = getResources().getString(R.string.shortName);
                        final String backupAvailMsg = getResources().getString(R.string.backup_available_msg);
                        final String restoreConfirmMsg = getResources().getString(R.string.restore_wait_msg);
                        final String yesText = getResources().getString(R.string.label_yes);
                        final String noText = getResources().getString(R.string.label_no);

                        // No closes the prompt; Yes shows the wait message and starts the restore
                        // for that customer id.
                        restoreDialog = DialogHelper.createDialog(
                                BaseActivity.this,
                                appName,
                                backupAvailMsg,
                                noText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        restoreDialog.cancel();
                                    }
                                },
                                yesText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Toast.makeText(BaseActivity.this, restoreConfirmMsg, Toast.LENGTH_SHORT).show();
                                        startRestore(userId);
                                    }
                                }
                        );
                        restoreDialog.show();
                    }
                }
            };

            restoreReceiver = new RestoreReceiver() {
                @Override
                protected void onRestoreResult(Intent intent) {
                    // requireNonNull makes a broadcast without extras fail with an exception here.
                    boolean isRestoreSuccess = Objects.requireNonNull(intent.getExtras()).getBoolean("is_restore_success");
                    String msg;
                    if (isRestoreSuccess)
                        msg = getResources().getString(R.string.restore_success_msg);
                    else
                        msg = getResources().getString(R.string.restore_fail_msg);

                    Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            };
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        interactiveForm = getResources().getBoolean(R.bool.InteractiveForm);
        // Unregisters what onResume registered, so each register call is paired with an unregister
        // while the activity is not in front.
        if (interactiveForm) {
            backupReceiver.unregister(getApplicationContext());
            restoreReceiver.unregister(getApplicationContext());
        }
    }

    /**
     * Request code 1 is the storage permission request made in updateContentAccess. When it is
     * granted, the flow goes back through updateContentAccess and on to resumeOldDownload. Other
     * requests, such as the voice note dialog's, go on to the fragment that made them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty result, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    retryPermissionRequest();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        android.view.View view = getLayoutInflater().inflate(R.layout.dialog_permission, null);
                        DialogInterface.OnClickListener dialogClickListener = null;
                        String positiveBtnText = null;
                        // This is false after the user chose not to be asked again, so the dialog
                        // then offers the app's settings screen instead of asking again.
                        final boolean shouldRequest = shouldShowRequestPermissionRationale(permissions[0]);
                        if (!shouldRequest) {
                            positiveBtnText = "SETTINGS";
                            dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    android.net.Uri uri = android.net.Uri.fromParts("package", BaseActivity.this.getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            };
                        } else {
                            positiveBtnText = "ACCEPT";
                            dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks again with the same code 1, so the answer comes back to
                                    // this method.
                                    androidx.core.app.ActivityCompat.requestPermissions(BaseActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            };
                        }
                        builder.setPositiveButton(positiveBtnText, dialogClickListener);
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setView(view);
                        builder.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        interactiveForm = getResources().getBoolean(R.bool.InteractiveForm);
        if (interactiveForm) {
            // Registered here and unregistered in onPause, so these broadcasts are only handled
            // while this activity is in front.
            backupReceiver.register(getApplicationContext());
            restoreReceiver.register(getApplicationContext());
        }

        // assuming no splash file found, in this case reset value of pendingSplash = false
        if (!splashFileExists()) {
            pendingSplash = false;
        }

        TopicFragment topicFragment = (TopicFragment) getSupportFragmentManager()
                .findFragmentByTag(TopicFragment.class.getSimpleName());

        // The voucher splash needs all of these: the first resume since the app came to the
        // foreground, no stored receipt, voucher-based activation, and no TopicFragment on screen.
        if (activityStartCount == 1 && AppPrefs.isReceiptAvailable() == false &&
                activationType != null && activationType.equals(ActivationType.VOUCHER_BASED.value)) {
            if (topicFragment == null) {
                String splashId = "sp1";
                // sp1 is used only when a splash is pending; otherwise sp2 is used for
                // voucher-based purchases and sp3 for the coupon offer.
                if (pendingSplash == false) {
                    splashId = (AppPrefs.getVoucherBasedPurchase()) ? "sp2" : "sp3";
                }
                showSplashFromConfig(splashId);
                // Raising the count past 1 stops later resumes from trying again until onStop
                // resets it; when TopicFragment is present the count stays 1, so a later resume
                // can still show the splash.
                activityStartCount++;
            }
        }
        // Cleared on every resume, so a pending sp1 applies only to this resume.
        pendingSplash = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Example: a launch takes the count to 1 and onResume tries the splash, making it 2;
        // opening another activity then makes it 3, so that screen shows no splash.
        activityStartCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When switching activities the next one has already started, so the app is still in the
        // foreground and the count is kept; it resets only once the app has gone to the
        // background.
        boolean inForeground = isAppInForeground(getApplicationContext());
        if (!inForeground) {
            activityStartCount = 0;
        }
    }

    /**
     * When permission is already granted, below Android M, or from Android Q on (the title is
     * kept in the app's own external files folder, which needs no permission there, and the
     * permission can no longer be granted from Android 13), this goes straight to
     * resumeOldDownload. Otherwise a custom dialog is shown before the system request with code 1.
     */
    public void updateContentAccess() {
        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // DENY only dismisses the dialog, so the download does not start until updateContentAccess
        // is called again.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            android.view.View view = getLayoutInflater().inflate(R.layout.dialog_permission, null);


            builder.setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    androidx.core.app.ActivityCompat.requestPermissions(BaseActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });

            builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setView(view);
            builder.show();

        } else {
            resumeOldDownload();
        }
    }

    public void startContentsUpdate() {
        // The stored catalog update time is sent with the request; when offline, nothing is sent.
        final String catalogUpdateTimeStamp = AppPrefs.getCatalogUpdateDatetime();
        getApplicationContext().getPackageName();

        if (InternetChecker.isConnected()) {
            TitleManagerConnection.startContentsUpdate(this.getApplicationContext(), catalogUpdateTimeStamp);
        }
    }

    public void startImagesUpdate() {
        getApplicationContext().getPackageName();
        // When offline, the image update is skipped without any notice.
        if (InternetChecker.isConnected()) {
            TitleManagerConnection.startImagesUpdate(this.getApplicationContext());
        }
    }

    /**
     * Runs again after the permission is granted; it repeats the whole check in
     * updateContentAccess instead of going straight to the download.
     */
    public void retryPermissionRequest() {
        updateContentAccess();
    }

    /**
     * Checks the same splash.json path as showSplashFromConfig; onResume uses this to clear
     * pendingSplash when there is no splash file to show.
     */
    public boolean splashFileExists() {
        String splashJsonFilePath = AppStorage.getVoucherDir(getApplicationContext()) + File.separator + contentDirName + File.separator + "splash.json";
        try {
            File f = new File(splashJsonFilePath);
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
