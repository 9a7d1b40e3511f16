/*
 * Runs the main screen: a navigation drawer with two animated arc menus, the fragment back stack
 * that starts at the home fragment, and the glue between the title manager service, purchase and
 * voucher state kept in AppPrefs, analytics and receipt upload. onCreate loads analytics and
 * stored voucher data, builds the drawer and menus, then connects to the title manager. Once
 * connected it refreshes the account and uploads any pending receipt through ReceiptUploadTask.
 * onResume registers the download receiver and the callback listeners and onPause unregisters
 * them. Voucher and serial-number responses go through handleVoucherResponse's expiry check before
 * VoucherResponseHandler stores the purchase.
 */
package com.telbeza.lonestar.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.account.AccountManager;
import com.telbeza.lonestar.analytics.AnalyticsTracker;
import com.telbeza.lonestar.analytics.EventParams;
import com.telbeza.lonestar.backup.BackupStarter;
import com.telbeza.lonestar.download.DownloadStatusReceiver;
import com.telbeza.lonestar.fragments.BaseFragment;
import com.telbeza.lonestar.fragments.HierarchicalListFragment;
import com.telbeza.lonestar.fragments.HomeFragment;
import com.telbeza.lonestar.fragments.LicenseProvider;
import com.telbeza.lonestar.fragments.TopicFragment;
import com.telbeza.lonestar.models.DownloadEntity;
import com.telbeza.lonestar.receivers.BaseReceiver;
import com.telbeza.lonestar.remote.ConnectionListener;
import com.telbeza.lonestar.remote.CurrentUserHolder;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.TitleManagerConnection;
import com.telbeza.lonestar.remote.callbacks.AccountChangeCallback;
import com.telbeza.lonestar.remote.callbacks.TimestampCallback;
import com.telbeza.lonestar.remote.callbacks.VoucherResponseCallback;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.remote.util.SslProvider;
import com.telbeza.lonestar.repository.models.User;
import com.telbeza.lonestar.util.AnimationValues;
import com.telbeza.lonestar.util.AppInstaller;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;
import com.telbeza.lonestar.util.DialogHelper;
import com.telbeza.lonestar.util.InternetChecker;
import com.telbeza.lonestar.util.SkyscapeLinks;
import com.ogaclejapan.arclayout.ArcLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity
        implements LicenseProvider, View.OnClickListener, DrawerHost {

  private static final String logTag = HomeActivity.class.getSimpleName();
  /**
   * The selected state of each button records whether its arc menu is expanded; toggleMenu reads
   * it to decide between expanding and collapsing.
   */
  private ImageView galaxyFab, userSettingFab;
  /**
   * These containers are made visible before an expand animation starts and set invisible only
   * when the collapse animation ends.
   */
  private RelativeLayout galaxyMenuLayout, userSettingMenuLayout;
  /**
   * Every child of these arc layouts is one menu item; the expand and collapse animators move each
   * child to and from its button's position.
   */
  private ArcLayout galaxyArcLayout, userSettingArcLayout;
  private DrawerLayout drawerLayout;
  /**
   * Read from a boolean resource in onCreate before setupDrawer runs. It chooses which of drawer
   * menu items 1 and 2 is visible, whether the group item starts a backup or a voucher redemption,
   * and whether linking an account starts a backup.
   */
  private boolean interactiveFormEnabled;

  /**
   * Assigned in setupViews and used by onConfigurationChanged, so setupViews must run in onCreate
   * before any configuration change is delivered.
   */
  private ActionBarDrawerToggle drawerToggle;
  /**
   * Created and connected in onCreate and disconnected in onDestroy; getProduct hands out its
   * manager only while it reports a live connection.
   */
  private TitleManagerConnection titleManagerConnection;

  /**
   * True only while fragmentCallbacks is registered. onResume, onPause and onExtractionComplete
   * all check it so that the receiver is never registered or unregistered twice, which the
   * platform rejects on unregister.
   */
  protected boolean receiverRegistered = false;
  /**
   * Limits the install prompt in onManifestDownloaded to one showing per activity instance,
   * however many manifests arrive.
   */
  protected boolean installPromptShown = false;
  /**
   * The listeners below are created in onCreate, registered with the application context in
   * onResume and unregistered in onPause.
   */
  private FragmentCallbacks fragmentCallbacks;
  private AccountChangeCallback accountChangeListener;
  private TimestampCallback timestampListener;
  private VoucherResponseCallback voucherResponseHandler;
  private BaseReceiver ignoredReceiver;
  /**
   * Holds the most recent redeem dialog so VoucherResponseHandler can dismiss it after a
   * successful redemption.
   */
  private AlertDialog groupDialog;
  /**
   * Both views are assigned in setupDrawer; showSignInMenu, showSignOutMenu and openDrawer write
   * to them, so those calls need setupDrawer to have found the navigation view.
   */
  private TextView userNameText;
  private MenuItem signInMenuItem;
  /**
   * Anonymous customers get a dialog whose continue button starts the login flow without the
   * voucher flag. Linked customers start a backup of the current account at once. Cancel passes a
   * null listener, so it only closes the dialog.
   */
  private void promptBackup() {
    if (AppPrefs.getCustomerId().equals("anonymous")) {
      String title = getResources().getString(R.string.shortName);
      String msg = getResources().getString(R.string.msg_sign_in_to_backup);
      String okLabel = getResources().getString(R.string.label_continue);
      String cancelLabel = getResources().getString(R.string.label_cancel);
      DialogHelper.createDialog(
              HomeActivity.this,
              title,
              msg,
              okLabel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  openAccountLink(false);
                }
              },
              cancelLabel,
              null)
              .show();
    } else {
      new BackupStarter(HomeActivity.this, AccountManager.getInstance(getApplicationContext()).getAccount())
              .start();
    }
  }

  /**
   * Clears all four purchase preferences together. Callers use it when a voucher or serial number
   * has expired, and when syncLicense finds no receipt and neither purchase flag is set.
   */
  private void resetPurchaseState() {
    AppPrefs.setSerialNumberAvailable(false);
    AppPrefs.setVoucherBasedPurchase(false);
    AppPrefs.setPurchasedProductId(null);
    AppPrefs.setPurchasedEdition(null);
  }

  /**
   * Each of the four launch methods follows the same path: if the package is missing, an install
   * dialog is shown; otherwise the launch is tracked, the app name is appended to the user's
   * profile property, and the package's launch intent is started.
   */
  private void launchBuzz() {
    if (!SkyscapeLinks.isPackageInstalled(getApplicationContext(), "com.telbeza.buzz")) showBuzzNotInstalled();
    else {
      trackGalaxyApp("Launched Galaxy App", "Buzz");
      appendUserProperty("galaxyUser", "Buzz");
      Intent launchExternal = getPackageManager()
              .getLaunchIntentForPackage("com.telbeza.buzz");
      startActivity(launchExternal);
    }
  }

  private void launchFlashDrive() {
    if (!SkyscapeLinks.isPackageInstalled(getApplicationContext(), "com.telbeza.flashdrive"))
      showFlashDriveNotInstalled();
    else {
      trackGalaxyApp("Launched Galaxy App", "FlashDrive");
      appendUserProperty("galaxyUser", "FlashDrive");
      Intent launchExternal = getPackageManager().getLaunchIntentForPackage("com.telbeza.flashdrive");
      startActivity(launchExternal);
    }
  }

  private void launchSml() {
    if (!SkyscapeLinks.isPackageInstalled(getApplicationContext(), "com.telbeza.android.ui"))
      showSmlNotInstalled();
    else {
      trackGalaxyApp("Launched Galaxy App", "SML");
      appendUserProperty("galaxyUser", "SML");
      Intent launchExternal = getPackageManager().getLaunchIntentForPackage("com.telbeza.android.ui");
      startActivity(launchExternal);
    }
  }
  private void launchStrack() {
    if (!SkyscapeLinks.isPackageInstalled(getApplicationContext(), "com.telbeza.strack"))
      showStrackNotInstalled();
    else {
      trackGalaxyApp("Launched Galaxy App", "Strack");
      appendUserProperty("galaxyUser", "Strack");
      Intent launchExternal = getPackageManager().getLaunchIntentForPackage("com.telbeza.strack");
      startActivity(launchExternal);
    }
  }

  /**
   * Re-reads the stored purchase JSON from the voucher directory and passes it to
   * handleVoucherResponse, so each refresh re-checks expiry of a stored voucher or serial number.
   * A missing file or bad JSON is only logged, and the boolean result is not used.
   */
  private void loadPurchaseInfo() {
    // parse purchase info json
    String currentContent = AppStorage.getVoucherDir(getApplicationContext());
    String path = currentContent + File.separator + "purchaseInformation.json";
    try {
      String json = FileUtils.readFile(getApplicationContext(), path);
      JSONObject purchaseInfo = new JSONObject(json);
      handleVoucherResponse(purchaseInfo);
    } catch (Exception e) {
      Log.i(logTag, "ContentExpirationError :: " + e);
    }
  }

  /**
   * Clears the current customer's data in the title manager; nothing happens while the service is
   * disconnected.
   */
  private void removeUserNotes() {
    TitleManagerApi api = getProduct();
    if (api != null) {
      api.clearUserData(AppPrefs.getCustomerId());
    }
  }

  /**
   * The fetch starts only when InternetChecker reports a connection, so offline launches leave the
   * profile flag unset and the fetch is tried again on the next launch.
   */
  private void fetchUserInfo() {
    String customerID = AppPrefs.getCustomerId();
    String username = AppPrefs.getUsername();
    this.getApplicationContext().getPackageName();
    if (InternetChecker.isConnected()) {
      TitleManagerConnection.startUserInfoFetch(getApplicationContext(), customerID, username, "anonymous");
    }
  }

  /**
   * Returns null when the count is zero. Otherwise it looks up the top entry by tag and casts it,
   * so that entry must be a BaseFragment.
   */
  private BaseFragment getCurrentFragment() {
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      return null;
    }
    // The top entry's name is used as the fragment tag, which only resolves when entries are added
    // the way showHomeFragment does it, with the back-stack name equal to the fragment tag.
    String fragTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
    return (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragTag);
  }

  /**
   * Falls back to the literal "NOT AVAILABLE" when the package lookup fails, so the analytics
   * property is never null.
   */
  private String getAppVersion() {
    String version = "NOT AVAILABLE";
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return version;
  }

  /**
   * Collects a label for each of three companion packages that is installed; the result is empty
   * when none are, and identifyUser skips the union call in that case.
   */
  private JSONArray getGalaxyApps() {
    JSONArray galaxyApps = new JSONArray();
    if (SkyscapeLinks.isPackageInstalled(getApplicationContext(), "com.telbeza.android.ui"))
      galaxyApps.put("SML");
    if (SkyscapeLinks.isPackageInstalled(getApplicationContext(), "com.telbeza.strack"))
      galaxyApps.put("Strack");
    if (SkyscapeLinks.isPackageInstalled(getApplicationContext(), "com.telbeza.flashdrive"))
      galaxyApps.put("FlashDrive");
    return galaxyApps;
  }

  /**
   * Anonymous customers are asked to sign in first; continuing asks the current fragment to show
   * its sign-in prompt with the flag set to true. Signed-in customers get the group dialog
   * straight away.
   */
  private void promptRedeemVoucher() {
    if (AppPrefs.getCustomerId().equals("anonymous")) {
      String title = getResources().getString(R.string.shortName);
      String msg = getResources().getString(R.string.msg_sign_in_to_redeem);
      String okLabel = getResources().getString(R.string.label_continue);
      String cancelLabel = getResources().getString(R.string.label_cancel);
      DialogHelper.createDialog(
              HomeActivity.this,
              title,
              msg,
              okLabel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // getCurrentFragment returns null on an empty back stack, so this relies on the
                  // home fragment having been added by showHomeFragment.
                  getCurrentFragment().promptSignOutOrLogin(true);
                }
              },
              cancelLabel,
              null)
              .show();
    } else {
      showGroupDialog();
    }
  }

  private void registerPush() {
    Context appContext = getApplicationContext();
    AnalyticsTracker.registerForPush(appContext);
  }

  /**
   * Builds the analytics identity from stored preferences. A null secure Android ID is sent as
   * "null" and an empty one as "blank", so the property always has a visible value. Anonymous
   * users also get the name "anonymous". After identify, the product key is appended and the
   * installed companion apps are merged into a list property.
   */
  private void identifyUser() {
    String userId = AppPrefs.getCustomerId();
    String email = AppPrefs.getUsername();
    String productKey = getResources().getString(R.string.product_key_name);
    String appVersion = getAppVersion();
    String secureAndroidId = AppUtils.getSecureAndroidId(getApplicationContext());
    if (secureAndroidId == null) secureAndroidId = "null";
    else if (secureAndroidId.isEmpty()) secureAndroidId = "blank";
    // identify user
    Map<String, String> updateUserProps = new HashMap<String, String>();
    updateUserProps.put("customerID", userId);
    updateUserProps.put("$email", email);
    updateUserProps.put("appVersionAndroid", appVersion);
    updateUserProps.put("secureAndroidID", secureAndroidId);

    if (userId.equals("anonymous"))
      updateUserProps.put("$name", "anonymous");

    JSONObject props = EventParams.toJson(updateUserProps);
    AnalyticsTracker.getInstance(this).identify(getApplicationContext(), userId, props);
    AnalyticsTracker.appendUserProperty("productKey", productKey);
    JSONArray galaxyApps = getGalaxyApps();
    if (galaxyApps.length() > 0) AnalyticsTracker.unionPeopleProperty("skyscapeApps", galaxyApps);
  }

  /**
   * Both support entries open the same activity; only the extra key differs, and its value is the
   * matching header string.
   */
  private void openReportIssue() {
    Intent reportIssue = new Intent(this, ContactSupportActivity.class);
    reportIssue.putExtra(
            "report_issue", getResources().getString(R.string.header_report_issue));
    startActivity(reportIssue);
  }

  private void openSendFeedback() {
    Intent sendFeedback = new Intent(this, ContactSupportActivity.class);
    sendFeedback.putExtra("send_feedback", getResources().getString(R.string.header_send_feedback));
    startActivity(sendFeedback);
  }

  /**
   * Sends the full profile only once the server user has an account creation date. Setting the
   * flag afterwards is what stops initAnalytics from fetching user info on later launches.
   */
  private void sendUserProfile() {
    User user = CurrentUserHolder.getCurrentUser(getApplicationContext());
    if (user != null) {
      if (user.getAccCreationDate() != null) {
        String userId = AppPrefs.getCustomerId();
        String email = AppPrefs.getUsername();
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        String profession = user.getProfession();
        String specialty = user.getSpeciality();
        String accCreationDate = user.getAccCreationDate();
        String name = firstName + " " + lastName;

        Map<String, String> userProfileProps = new HashMap<String, String>();
        userProfileProps.put("customerID", userId);
        userProfileProps.put("$email", email);
        userProfileProps.put("$first_name", firstName);
        userProfileProps.put("$last_name", lastName);
        userProfileProps.put("profession", profession);
        userProfileProps.put("specialty", specialty);
        userProfileProps.put("accCreated", accCreationDate);
        userProfileProps.put("$name", name);

        JSONObject props = EventParams.toJson(userProfileProps);
        AnalyticsTracker.getInstance(this).identify(getApplicationContext(), userId, props);
        AppPrefs.setMixpanelServerPropsSet(true);
      }
    }
  }

  /**
   * Runs in order: identify the user, send super properties, register for push, then track the
   * launch. The user info fetch runs only for linked customers whose profile flag has not yet been
   * set by sendUserProfile.
   */
  private void initAnalytics() {
    identifyUser();
    registerProduct();
    registerPush();

    trackEvent("Launched Application");

    String accLink = AppPrefs.getCustomerId();

    if (accLink != null && !accLink.equals("anonymous")) {
      if (!AppPrefs.getMixpanelServerPropsSet()) {
        fetchUserInfo();
      }
    }
  }

  /**
   * Copies fields from the stored purchase JSON into inherited fields, but only when ErrorCode is
   * the success code and RequestType is the voucher-based value. Optional keys keep their earlier
   * values when absent, except purchaseUrl, which falls back to the product link resource.
   * onCreate calls this before updateVoucherSplash because the splash uses these fields. An
   * exception midway can leave the fields partly updated.
   */
  private void loadVoucherInfo() {
    String currentContent = AppStorage.getVoucherDir(getApplicationContext());
    String path = currentContent + File.separator;
    File file = new File(path + "purchaseInformation.json");
    if (file.exists()) {
      try {
        JSONObject manifest = new JSONObject(
                FileUtils.readFile(getApplicationContext(), path + "purchaseInformation.json"));
        int errorCode = manifest.getInt("ErrorCode");
        if (errorCode == VoucherStatus.SUCCESS.code) {
          activationType = manifest.getString("RequestType");
          if (activationType.equals(ActivationType.VOUCHER_BASED.value)) {
            JSONObject object = manifest.getJSONObject("Data");
            contentDirName = object.getString("VoucherCode");

            if (object.has("VoucherManifestFilePath"))
              voucherManifestPath = object.getString("VoucherManifestFilePath");
            if (object.has("VoucherZipFilePath"))
              voucherZipPath = object.getString("VoucherZipFilePath");
            if (object.has("Issuer"))
              complimentName = object.getString("Issuer");
            if (object.has("CouponCode"))
              couponCode = object.getString("CouponCode");
            if (object.has("DiscountPercentage"))
              discountPercent = object.getString("DiscountPercentage");
            if (object.has("ProductSlug")) {
              purchaseUrl = object.getString("ProductSlug");
            } else {
              purchaseUrl = getResources().getString(R.string.skyscapeProductLink);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Needs drawerLayout, which setupDrawer assigns before this runs in onCreate. Every arc child
   * and the backdrop layout get this activity as click listener, so all taps go through onClick.
   */
  private void setupViews() {
    RelativeLayout sideMenuLayout = (RelativeLayout) findViewById(R.id.side_menu_layout);
    galaxyFab = (ImageView) findViewById(R.id.galaxy_fab);
    userSettingFab = (ImageView) findViewById(R.id.user_setting_fab);
    galaxyMenuLayout = (RelativeLayout) findViewById(R.id.galaxy_menu_layout);
    userSettingMenuLayout = (RelativeLayout) findViewById(R.id.user_setting_menu_layout);
    galaxyArcLayout = (ArcLayout) findViewById(R.id.galaxy_arc_layout);
    userSettingArcLayout = (ArcLayout) findViewById(R.id.user_setting_arc_layout);

    galaxyFab.setOnClickListener(this);
    userSettingFab.setOnClickListener(this);

    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

      @Override
      public void onDrawerOpened(View drawerView) {
        // Posting defers the animation until after the drawer callback returns. On open, only the
        // galaxy menu expands; on close, both menus collapse and both buttons are deselected.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            expandMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
            galaxyFab.setSelected(true);
          }
        });
        super.onDrawerOpened(drawerView);
      }

      @Override
      public void onDrawerClosed(View drawerView) {
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
            galaxyFab.setSelected(false);
            collapseMenu(userSettingFab, userSettingMenuLayout, userSettingArcLayout);
            userSettingFab.setSelected(false);
          }
        });
        super.onDrawerClosed(drawerView);
      }
    };

    drawerLayout.addDrawerListener(drawerToggle);

    sideMenuLayout.setOnClickListener(this);

    int galaxyItemCount = galaxyArcLayout.getChildCount();
    for (int i = 0; i < galaxyItemCount; i++) {
      galaxyArcLayout.getChildAt(i).setOnClickListener(this);
    }

    int userSettingItemCount = userSettingArcLayout.getChildCount();
    for (int i = 0; i < userSettingItemCount; i++) {
      userSettingArcLayout.getChildAt(i).setOnClickListener(this);
    }
  }

  /**
   * Spins the item from 720 to 0 degrees while moving it from its laid-out position onto the
   * button. For example, with the button at x=100 and the item at x=300, translateX is -200 and
   * the item slides 0 to -200. The end listener resets the translation to 0 so the next expand
   * starts from the laid-out position.
   */
  private Animator collapseItemAnimator(final View item, ImageView android) {
    final float translateX = android.getX() - item.getX();
    final float translateY = android.getY() - item.getY();

    final Animator anim = ObjectAnimator.ofPropertyValuesHolder(
            item,
            AnimationValues.rotation(720f, 0f),
            AnimationValues.translationX(0, translateX),
            AnimationValues.translationY(0, translateY)
    );

    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        item.setTranslationX(0);
        item.setTranslationY(0);
      }
    });

    return anim;
  }

  /**
   * Reads the body line by line, appending a space after each line, and parses it as one JSON
   * object. Any exception, such as a read failure or a body that is not JSON, gives null, so
   * callers must check the result.
   */
  private JSONObject readJsonResponse(HttpURLConnection conn) {
    JSONObject object;
    try {
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        sb.append(line + " ");
      }
      object = new JSONObject(sb.toString());
    } catch (Exception e) {
      object = null;
      e.printStackTrace();
    }
    return object;
  }

  /**
   * Overload picked when the argument's static type is HttpsURLConnection. It reads the error
   * stream for any code other than 200, so a 400 body can still be parsed; ReceiptUploadTask needs
   * that for its code and message fields. It returns null on any exception.
   */
  private JSONObject readJsonResponse(HttpsURLConnection conn) {
    JSONObject object;
    try {
      int responseCode = conn.getResponseCode();
      System.out.println("PUT Response Code :: " + responseCode);
      BufferedReader bufferedReader = null;
      if (responseCode == HttpsURLConnection.HTTP_OK) { // success
        bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      } else {
        bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
      }
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        sb.append(line + " ");
      }
      object = new JSONObject(sb.toString());
    } catch (Exception e) {
      object = null;
      e.printStackTrace();
    }
    return object;
  }

  /**
   * Adds the home fragment only on a fresh start. After recreation, the fragment manager restores
   * the back stack itself, and adding again would stack a second home fragment. The same tag
   * serves as fragment tag and back-stack name, which getCurrentFragment depends on.
   */
  private void showHomeFragment(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      HomeFragment fragment = new HomeFragment();
      transaction.add(R.id.fragment_container, fragment, fragment.getTagName());
      transaction.addToBackStack(fragment.getTagName());
      transaction.commit();
    }
  }

  /**
   * Builds one collapse animator per child and plays them together for 400 ms with an anticipate
   * interpolator. The menu layout is hidden only when the whole set ends, so items stay visible
   * while they fly back.
   */
  private void collapseMenu(View android, RelativeLayout menuLayout, ArcLayout arcLayout) {
    List<Animator> animList = new ArrayList<>();

    for (int i = arcLayout.getChildCount() - 1; i >= 0; i--) {
      animList.add(collapseItemAnimator(arcLayout.getChildAt(i), (ImageView) android));
    }

    AnimatorSet animSet = new AnimatorSet();
    animSet
            .setDuration(400)
            .setInterpolator(new AnticipateInterpolator());
    animSet.playTogether(animList);
    animSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        menuLayout.setVisibility(View.INVISIBLE);
      }
    });
    animSet.start();
  }

  /**
   * Returns true when the manifest reports a successful activation whose item has expired. If
   * neither purchase flag is set, it only reports expiry. If a flag is set, expiry, or a voucher
   * status of INACTIVE in any case, also clears the purchase state and shows an expiry dialog.
   * Serial-number types check only the first Data element. Non-success codes, unknown request
   * types and JSON errors such as missing keys return false.
   */
  private boolean handleVoucherResponse(JSONObject manifest) {
    try {
      int errorCode = manifest.getInt("ErrorCode");
      boolean isVoucherBased = AppPrefs.getVoucherBasedPurchase();
      boolean isSerialBased = AppPrefs.getSerialNumberAvailable();
      String requestType = manifest.getString("RequestType");
      if (!isSerialBased && !isVoucherBased) {
        if (errorCode == VoucherStatus.SUCCESS.code) {
          if (requestType.equals(ActivationType.VOUCHER_BASED.value)) {
            JSONObject object = manifest.getJSONObject("Data");
            if (isContentExpired(object)) return true;
          } else if (requestType.equals(ActivationType.SERIAL_NUMBER_BASED.value) ||
                  requestType.equals(ActivationType.SERIALNUMBER_VOUCHER_BASED.value)) {
            JSONArray array = manifest.getJSONArray("Data");
            JSONObject object = array.getJSONObject(0);
            if (isSnExpired(object)) return true;
          }
        }
      } else {
        if (errorCode == VoucherStatus.SUCCESS.code) {
          if (requestType.equals(ActivationType.VOUCHER_BASED.value)) {
            JSONObject object = manifest.getJSONObject("Data");
            String status = object.getString("VoucherStatus");
            if (isContentExpired(object) || status.equalsIgnoreCase("INACTIVE")) {
              resetPurchaseState();
              DialogHelper.createDialog(
                      HomeActivity.this, // activity
                      getResources().getString(R.string.shortName), // title
                      getResources().getString(R.string.msg_voucher_expired), // msg
                      getResources().getString(R.string.label_ok), // okLabel
                      null)
                      .show();
              return true;
            }
          } else if (requestType.equals(ActivationType.SERIAL_NUMBER_BASED.value) ||
                  requestType.equals(ActivationType.SERIALNUMBER_VOUCHER_BASED.value)) {
            // get array
            JSONArray array = manifest.getJSONArray("Data");
            JSONObject object = array.getJSONObject(0);
            if (isSnExpired(object)) {
              resetPurchaseState();
              DialogHelper.createDialog(
                      HomeActivity.this, // activity
                      getResources().getString(R.string.shortName), // title
                      getResources().getString(R.string.msg_SN_expired), // msg
                      getResources().getString(R.string.label_ok), // okLabel
                      null)
                      .show();
              return true;
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Menu items are taken by position: 0 is sign-in/sign-out, and 1 and 2 are swapped by
   * interactiveFormEnabled. The sign-in title follows AppPrefs.isAccountLinked.
   */
  private void setupDrawer() {
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    NavigationView drawer = (NavigationView) findViewById(R.id.settings_drawer_layout);
    if (drawer != null) {
      userNameText = (TextView) drawer.getHeaderView(0).findViewById(R.id.txt_user);
      MenuItem item = drawer.getMenu().getItem(1);
      MenuItem item2 = drawer.getMenu().getItem(2);
      if (interactiveFormEnabled) {
        item2.setVisible(false);
        item.setVisible(true);
      } else {
        item2.setVisible(true);
        item.setVisible(false);
      }
      signInMenuItem = drawer.getMenu().getItem(0);
      if (AppPrefs.isAccountLinked()) showSignOutMenu();
      else showSignInMenu();

      // hook into drawer open/close
      ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
      drawerLayout.addDrawerListener(drawerToggle);
      drawerToggle.syncState();
      // Handled items close the drawers and return false, so the navigation view does not mark the
      // item as checked. Unknown ids return false without closing.
      drawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
          // handle user clicking nav menu item
          switch (menuItem.getItemId()) {
            case R.id.action_group_name:
              if (interactiveFormEnabled) promptBackup();
              else promptRedeemVoucher();
              break;
            case R.id.action_signinout:
              getCurrentFragment().promptSignOutOrLogin(false);
              break;
            case R.id.action_report_issue:
              openReportIssue();
              break;
            case R.id.action_send_feedback:
              openSendFeedback();
              break;
            case R.id.action_rate_app:
              rateApp();
              break;
            case R.id.action_share_app:
              shareApp();
              break;
            case R.id.action_about:
              getCurrentFragment().openAboutScreen();
              break;
            case R.id.action_faq:
              openWebView(getResources().getString(R.string.faq_url), true, false);
              break;
            case R.id.action_purchase:
              getCurrentFragment().onPurchaseSelected();
              break;
            case R.id.action_backup:
              promptBackup();
              break;
            default:
              return false;
          }

          drawerLayout.closeDrawers();
          return false;
        }
      });
    }
  }

  /**
   * Jumps the item onto the button's position at once, so it starts hidden under the button, then
   * animates the translation back to 0 while spinning from 0 to 720 degrees. With the button at
   * y=500 and the item at y=200, the item starts shifted +300 and slides back to its arc slot.
   */
  private Animator expandItemAnimator(View item, ImageView android) {
    final float translateX = android.getX() - item.getX();
    final float translateY = android.getY() - item.getY();
    item.setRotation(0f);
    item.setTranslationX(translateX);
    item.setTranslationY(translateY);

    final Animator anim = ObjectAnimator.ofPropertyValuesHolder(
            item,
            AnimationValues.rotation(0f, 720f),
            AnimationValues.translationX(translateX, 0),
            AnimationValues.translationY(translateY, 0)
    );

    return anim;
  }

  /**
   * Decides from the button's current selected state and then flips it, so selected always means
   * the menu is expanded after the call.
   */
  private void toggleMenu(View android, RelativeLayout menuLayout, ArcLayout arcLayout) {
    if (android.isSelected()) {
      collapseMenu(android, menuLayout, arcLayout);
    } else {
      expandMenu(android, menuLayout, arcLayout);
    }
    android.setSelected(!android.isSelected());
  }

  private void trackGalaxyApp(String eventKey, String value) {
    Map<String, String> eventParams = new HashMap<String, String>();
    eventParams.put("Galaxy App", value);
    JSONObject props = EventParams.toJson(eventParams);
    AnalyticsTracker.getInstance(this).trackEventWithProperties(eventKey, props);
  }

  /**
   * Sends a GET with a 30-second read timeout; the HTTPS branch uses SslProvider's socket factory.
   * It must run off the main thread, because the platform rejects network calls there; fetchTitle
   * starts a thread for it. Only a 200 response with status "success" stores voucherDays. A null
   * parsed body or a missing key ends in the catch and leaves the stored value unchanged.
   */
  private void fetchVoucherDays(String voucherCode, String appProductKey, String productID) {
    try {
      String url = "https://api.vendor.example/api/voucher" +
              "?voucherCode=" + voucherCode +
              "&appProductKey=" + appProductKey +
              "&appProductId=" + productID;

      URL endPoint = new URL(url);
      JSONObject response;
      int responseCode;
      if (URLUtil.isHttpsUrl(url)) {
        HttpsURLConnection conn = (HttpsURLConnection) endPoint.openConnection();
        conn.setSSLSocketFactory(SslProvider.getInstance(this).getSslContext().getSocketFactory());
        conn.setRequestMethod("GET");
        conn.setReadTimeout(30000);
        responseCode = conn.getResponseCode();
        response = readJsonResponse(conn);
      } else {
        HttpURLConnection conn = (HttpURLConnection) endPoint.openConnection();
        conn.setRequestMethod("GET");
        conn.setReadTimeout(30000);
        responseCode = conn.getResponseCode();
        response = readJsonResponse(conn);
      }
      if (responseCode == 200) {
        String status = response.getString("status");
        if (status.equals("success")) {
          int voucherDays = response.getInt("voucherDays");
          AppPrefs.setDefaultVoucherDays(voucherDays);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Turns an ISO-style stamp like yyyy-MM-ddTHH:mm:ssZ into yyyy-MM-dd HH:mm:ss and parses it in
   * the device's default time zone. The milliseconds pattern is tried only when the first parse
   * fails. The current time is formatted and reparsed with the same pattern, so both dates have
   * the same precision. The item counts as expired only when now is strictly later. Any failure
   * returns false.
   */
  private boolean isSnExpired(JSONObject object) {
    try {
      String expiration = object.getString("SNExpireDate");
      expiration = expiration.replace("T", " ");
      expiration = expiration.replace("Z", "");

      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date expDate;
      try {
        expDate = sdf.parse(expiration);
      } catch (Exception e) {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        expDate = sdf.parse(expiration);
      }
      // current date
      String formattedDate = sdf.format(new Date());
      Date presentDate = sdf.parse(formattedDate);
      if (presentDate.compareTo(expDate) > 0) {
        // product has expired
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The install-dialog methods differ only in the app label and the AppInstaller call; the cancel
   * button has a null listener and just closes the dialog.
   */
  private void showBuzzNotInstalled() {
    final String title = getResources().getString(R.string.not_installed);
    final String msg = String.format(
            getResources().getString(R.string.app_not_installed), "Buzz");
    final String okLabel = getResources().getString(R.string.install_now);
    final String cancelLabel = getResources().getString(R.string.not_now);
    DialogHelper.createDialog(
            HomeActivity.this, // activity
            title, // title
            msg, // msg
            okLabel, // okLabel
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // install Buzz
                AppInstaller.installBuzz(HomeActivity.this);
              }
            },
            cancelLabel,
            null)
            .show();
  }

  /**
   * The layout is made visible before the animators start so the items can be seen leaving the
   * button. The overshoot interpolator carries each item slightly past its slot before it settles.
   */
  private void expandMenu(View android, RelativeLayout menuLayout, ArcLayout arcLayout) {

    menuLayout.setVisibility(View.VISIBLE);

    List<Animator> animList = new ArrayList<>();

    for (int i = 0, len = arcLayout.getChildCount(); i < len; i++) {
      animList.add(expandItemAnimator(arcLayout.getChildAt(i), (ImageView) android));
    }

    AnimatorSet animSet = new AnimatorSet();
    animSet
            .setDuration(400)
            .setInterpolator(new OvershootInterpolator());
    animSet.playTogether(animList);
    animSet.start();
  }

  private void appendUserProperty(String property, String value) {
    AnalyticsTracker.appendUserProperty(property, value);
  }

  /**
   * Stores the server's receipt response under the user ID in the title manager; nothing is saved
   * while the service is disconnected.
   */
  private void saveReceiptNote(String userId, String receipt, String productKey) {
    TitleManagerApi api = getProduct();
    if (api != null) api.saveReceipt(userId, receipt);
  }

  /**
   * Same steps as isSnExpired, except the milliseconds pattern is tried first with the default
   * locale and the seconds-only pattern is the fallback. Unparseable or missing dates return
   * false, which counts as not expired.
   */
  private boolean isContentExpired(JSONObject object) {
    try {
      String expiration = object.getString("FullContentExpirationDate");
      expiration = expiration.replace("T", " ");
      expiration = expiration.replace("Z", "");
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
      Date expDate;
      try {
        expDate = sdf.parse(expiration);
      } catch (Exception e) {
        // fall back to another format
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        expDate = sdf.parse(expiration);
      }
      // current date
      String formattedDate = sdf.format(new Date());
      Date presentDate = sdf.parse(formattedDate);
      if (presentDate.compareTo(expDate) > 0) {
        // product has expired
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private void showFlashDriveNotInstalled() {
    final String title = getResources().getString(R.string.not_installed);
    final String msg = String.format(
            getResources().getString(R.string.app_not_installed), "Flash Drive");
    final String okLabel = getResources().getString(R.string.install_now);
    final String cancelLabel = getResources().getString(R.string.not_now);
    DialogHelper.createDialog(
            HomeActivity.this, // activity
            title, // title
            msg, // msg
            okLabel, // okLabel
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // install Flash Drive
                AppInstaller.installFlashDrive(HomeActivity.this);
              }
            },
            cancelLabel,
            null)
            .show();
  }

  /**
   * The submit button takes the typed text and calls redeemVoucher only when no receipt is stored,
   * so a customer who already has a store purchase never redeems. The dialog is kept in
   * groupDialog so a later successful response can dismiss it.
   */
  private void showGroupDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
    builder.setTitle(getResources().getString(R.string.shortName));
    builder.setMessage("");

    LayoutInflater inflater = getLayoutInflater();
    View dialogLayout = inflater.inflate(R.layout.popup_group, null);
    final EditText groupNameInput = (EditText) dialogLayout.findViewById(R.id.group_name);
    builder.setView(dialogLayout);
    builder.setPositiveButton(
            getResources().getString(R.string.label_submit),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String packageName = groupNameInput.getText().toString();
                boolean receiptAvailable = AppPrefs.isReceiptAvailable();
                if (!receiptAvailable) {
                  redeemVoucher(packageName);
                }
              }
            });
    builder.setNegativeButton(getResources().getString(R.string.label_cancel), null);
    groupDialog = builder.create();
    groupDialog.show();
  }

  /**
   * Returns the title manager's pending receipt for the given user ID, or null when disconnected.
   * Callers upload the receipt only when it is not null.
   */
  private String resolveUrl(String id) {
    TitleManagerApi api = getProduct();
    if (api != null) {
      return api.getPendingReceipt(id);
    } else {
      return null;
    }
  }

  private void showSmlNotInstalled() {
    final String title = getResources().getString(R.string.not_installed);
    final String msg = String.format(
            getResources().getString(R.string.app_not_installed), "SML Library");
    final String okLabel = getResources().getString(R.string.install_now);
    final String cancelLabel = getResources().getString(R.string.not_now);
    DialogHelper.createDialog(
            HomeActivity.this, // activity
            title, // title
            msg, // msg
            okLabel, // okLabel
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // install SML
                AppInstaller.installSml(HomeActivity.this);
              }
            },
            cancelLabel,
            null)
            .show();
  }

  /**
   * The receipt is UTF-8 encoded and then Base64 encoded with the DEFAULT flags, which break the
   * output into lines, and placed in a JSON body with the device code, product key, fixed OS and
   * production values, and the customer ID. If a put fails, the fields added so far are returned
   * in the platform default charset.
   */
  private byte[] buildReceiptPayload(String receipt) {
    JSONObject requestJObj = new JSONObject();
    String deviceCode = AppUtils.getSecureAndroidId(getApplicationContext());
    String productKey = getResources().getString(R.string.product_key_name);
    String customerID = AppPrefs.getCustomerId();
    byte[] data;
    try {
      data = receipt.getBytes(StandardCharsets.UTF_8);
      String base64 = Base64.encodeToString(data, Base64.DEFAULT);

      requestJObj.put("DeviceCode", deviceCode);
      requestJObj.put("ProductKey", productKey);
      requestJObj.put("ReceiptData", base64);
      requestJObj.put("OS", "and");
      requestJObj.put("IsProduction", "true");
      requestJObj.put("CustomerID", customerID);
      return requestJObj.toString().getBytes(StandardCharsets.UTF_8);
    } catch (JSONException e) {
      e.printStackTrace();
      return requestJObj.toString().getBytes();
    }
  }

  private void showStrackNotInstalled() {
    final String title = getResources().getString(R.string.not_installed);
    final String msg = String.format(
            getResources().getString(R.string.app_not_installed), "Strack");
    final String okLabel = getResources().getString(R.string.install_now);
    final String cancelLabel = getResources().getString(R.string.not_now);
    DialogHelper.createDialog(
            HomeActivity.this, // activity
            title, // title
            msg, // msg
            okLabel, // okLabel
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // install Strack
                AppInstaller.installStrack(HomeActivity.this);
              }
            },
            cancelLabel,
            null)
            .show();
  }

  /**
   * Always shows the dialog on the UI thread, whatever thread calls it. An empty message shows
   * nothing.
   */
  private void showMessageDialog(String message) {
    runOnUiThread(new Runnable() {
      public void run() {
        if (!message.isEmpty()) {
          String title = getResources().getString(R.string.shortName);
          String okLabel = getResources().getString(R.string.label_ok);
          DialogHelper.createDialog(HomeActivity.this, title, message, okLabel, null).show();
        }
      }
    });
  }

  public void hideSyncProgress() {
    findViewById(R.id.sync_progress).setVisibility(View.GONE);
  }

  /**
   * Both menu methods write fields set in setupDrawer, and the titles are fixed literals rather
   * than string resources.
   */
  public void showSignInMenu() {
    signInMenuItem.setTitle("Sign In");
    userNameText.setText(getResources().getString(R.string.label_anonymous_user_settings));
  }

  public void showSignOutMenu() {
    signInMenuItem.setTitle("Sign Out");
    userNameText.setText(AppPrefs.getUsername());
  }

  /**
   * Re-identifies the current ID with the name "anonymous"; onActivityResult calls this after an
   * unlink.
   */
  public void setAnonymousAccount() {
    String userId = AppPrefs.getCustomerId();
    String email = AppPrefs.getUsername();
    // identify user
    Map<String, String> updateUserProps = new HashMap<String, String>();
    updateUserProps.put("customerID", userId);
    updateUserProps.put("$email", email);
    updateUserProps.put("$name", "anonymous");
    JSONObject props = EventParams.toJson(updateUserProps);
    AnalyticsTracker.getInstance(this).identify(getApplicationContext(), userId, props);
  }

  /**
   * Sends customer ID, email and product key as super properties through AnalyticsTracker. It is
   * called again after link and unlink so the values follow the new account.
   */
  public void registerProduct() {
    String userId = AppPrefs.getCustomerId();
    String email = AppPrefs.getUsername();
    String productKey = getResources().getString(R.string.product_key_name);
    // register product event
    Map<String, String> productRegisteredProps = new HashMap<String, String>();
    productRegisteredProps.put("customerID", userId);
    productRegisteredProps.put("email", email);
    productRegisteredProps.put("productKey", productKey);
    JSONObject props = EventParams.toJson(productRegisteredProps);
    AnalyticsTracker.sendSuperProperties(props);
  }

  /**
   * Passes both IDs straight to transferUserData together with whether the account manager is
   * enabled. After a link, callers pass the anonymous ID first; after an unlink they pass the
   * returned user ID first, then "anonymous". It is skipped while disconnected.
   */
  public void updateProgress(String userId, String anonymousUserId) {
    TitleManagerApi api = getProduct();
    if (api != null) {
      api.transferUserData(userId, anonymousUserId, AccountManager.getInstance(getApplicationContext()).isEnabled());
    }
  }

  /**
   * Blocked with a toast while a download runs. A null or anonymous customer goes to login with
   * request code 7 and carries the redeem flag along. A linked customer goes to account linking
   * with code 1. onActivityResult treats both codes the same way.
   */
  public void openAccountLink(boolean isVoucherRedeemAttempted) {
    if (AppUtils.isDownloadInProgress()) {
      Toast.makeText(HomeActivity.this,
              getResources().getString(R.string.msg_download_progress),
              Toast.LENGTH_LONG).show();
    } else {
      String accountID = AppPrefs.getCustomerId();
      if (accountID == null || accountID.equals("anonymous")) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isVoucherRedeemAttempted", isVoucherRedeemAttempted);
        startActivityForResult(intent, 7);
      } else {
        Intent intent = new Intent(this, SkyscapeAccountLinkActivity.class);
        startActivityForResult(intent, 1);
      }
    }
  }

  /**
   * Null whenever the service is not connected, which is why every caller checks before use.
   */
  @Override
  public TitleManagerApi getProduct() {
    return titleManagerConnection.isConnected() ? titleManagerConnection.getManager() : null;
  }

  public void trackEvent(String productName) {
    AnalyticsTracker.getInstance(this).trackEvent(productName);
  }

  /**
   * For codes 1 and 7, the "account_link_action" extra drives everything: "link" and "unlink" each
   * run their own block, and askForRedeemDialog reopens the group dialog either way. Code 2 trims
   * the back stack. Finally the result is forwarded to the top fragment; an exception, including
   * an empty stack giving null, is swallowed.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if ((requestCode == 1 || requestCode == 7) && intent != null) {
      String action = intent.getStringExtra("account_link_action");
      boolean redeemVoucherDialog = intent.getBooleanExtra("askForRedeemDialog", false);
      Log.i(logTag, "reedemVoucherDialog :: " + redeemVoucherDialog);
      if (action != null) {
        SkyscapeLinks.syncSkyscapeAccount(getApplicationContext());

        // With the account manager enabled, a receipt left under the anonymous ID is uploaded and
        // local progress moves to the newly linked customer before the account is refreshed.
        if (AccountManager.getInstance(getApplicationContext()).isEnabled() && action.equals("link")) {
          String anonymousUserId = "anonymous";
          String appStartReceipt = resolveUrl(anonymousUserId);
          if (appStartReceipt != null) {
            new ReceiptUploadTask().execute(appStartReceipt);
          }

          // update progress
          updateProgress(anonymousUserId, AppPrefs.getCustomerId());
        }

        if (action.equals("link")) {
          refreshAccount();
          if (interactiveFormEnabled) startBackup(AppPrefs.getCustomerId());
          showSignOutMenu();
          fetchUserInfo();
          registerProduct();
          trackEvent("Linked Skyscape Account");

          // The login screen echoes the voucher flag back, so a redemption started while anonymous
          // resumes with the returned code once the account is linked.
          boolean isVoucherRedeemAttempted = intent.getBooleanExtra("isVoucherRedeemAttempted", false);
          Log.i(logTag, "isVoucherRedeemAttempted :: " + isVoucherRedeemAttempted);
          if (isVoucherRedeemAttempted) {
            String voucherCode = intent.getStringExtra("voucherCode");
            redeemVoucher(voucherCode);
          }
        }

        if (AccountManager.getInstance(getApplicationContext()).isEnabled() && action.equals("unlink")) {
          String anonymousUserId = intent.getStringExtra("user_id");
          updateProgress(anonymousUserId, "anonymous");
        }
        if (action.equals("unlink")) {
          showSignInMenu();
          setAnonymousAccount();
          registerProduct();
          trackEvent("Unlinked Skyscape Account");
        }
        if (redeemVoucherDialog) showGroupDialog();
      } else {
        Log.i(logTag, "accountLinkAction is null.");
      }
    }
    // Unless the caller asked to view sample topics, this pops entries until one remains. For
    // example, a count of 4 gives three pops and leaves the home entry. The local counter is used
    // because pops are applied later, not at once.
    if (requestCode == 2) {
      if (intent != null) {
        boolean viewTopics = intent.getBooleanExtra("view_sample_topics", false);
        if (!viewTopics) {
          int count = getSupportFragmentManager().getBackStackEntryCount();
          while (count > 1) {
            getSupportFragmentManager().popBackStack();
            count--;
          }
        }
      }
    }
    try {
      getCurrentFragment().onActivityResult(requestCode, resultCode, intent);
    } catch (Exception ignore) {
    }
  }

  /**
   * Drawers close first, start before end. Then each fragment type can absorb the press: home and
   * list fragments dismiss an open popup, and a topic fragment handles it while it is not exiting.
   * Only then is the default back action run.
   */
  @Override
  public void onBackPressed() {
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
      drawerLayout.closeDrawer(GravityCompat.END);
    } else {
      BaseFragment fragment = getCurrentFragment();
      if (fragment instanceof HomeFragment) {
        HomeFragment homeFragment = (HomeFragment) fragment;
        if (homeFragment.isHistoryPopupShowing()) {
          homeFragment.dismissHistoryPopup();
        } else {
          getSupportFragmentManager().popBackStack();
          super.onBackPressed();
        }
      } else if (fragment instanceof HierarchicalListFragment) {
        HierarchicalListFragment listFragment = (HierarchicalListFragment) fragment;
        if (listFragment.isPopupShowing()) {
          listFragment.hideIndexPopup();
        } else {
          super.onBackPressed();
        }
      } else if (fragment instanceof TopicFragment) {
        TopicFragment topicFragment = (TopicFragment) fragment;
        if (topicFragment.isNotExiting()) {
          topicFragment.onBackPressed();
        } else {
          super.onBackPressed();
        }
      } else {
        super.onBackPressed();
      }
    }
  }

  /**
   * Each menu button collapses the other menu before toggling its own, so at most one arc menu is
   * open. Tapping the backdrop collapses both. Each companion-app item collapses the galaxy menu
   * before launching or opening its page.
   */
  @Override
  public void onClick(View android) {

    switch (android.getId()) {

      case R.id.galaxy_fab:
        collapseMenu(userSettingFab, userSettingMenuLayout, userSettingArcLayout);
        userSettingFab.setSelected(false);
        toggleMenu(android, galaxyMenuLayout, galaxyArcLayout);
        break;
      case R.id.user_setting_fab:
        collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
        galaxyFab.setSelected(false);
        toggleMenu(android, userSettingMenuLayout, userSettingArcLayout);
        break;

      case R.id.side_menu_layout:
        collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
        galaxyFab.setSelected(false);
        collapseMenu(userSettingFab, userSettingMenuLayout, userSettingArcLayout);
        userSettingFab.setSelected(false);
        break;

      case R.id.sml_library:
        collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
        galaxyFab.setSelected(false);
        launchSml();
        break;
      case R.id.strack:
        collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
        galaxyFab.setSelected(false);
        launchStrack();
        break;
      case R.id.buzz:
        collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
        galaxyFab.setSelected(false);
        launchBuzz();
        break;

      case R.id.flash_drive:
        collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
        galaxyFab.setSelected(false);
        launchFlashDrive();
        break;
      case R.id.usmle:
        collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
        galaxyFab.setSelected(false);
        openWebView("https://usmle.vendor.example/#androidapps", false, true);
        break;
      case R.id.nclex:
        collapseMenu(galaxyFab, galaxyMenuLayout, galaxyArcLayout);
        galaxyFab.setSelected(false);
        openWebView("https://nclex.vendor.example/#iosAndAndroidApps", false, true);
        break;
      case R.id.about_galaxy:
        getCurrentFragment().openAboutScreen();
        closeDrawers();
        break;
      case R.id.user_profile:
        collapseMenu(userSettingFab, userSettingMenuLayout, userSettingArcLayout);
        userSettingFab.setSelected(false);
        closeDrawers();
        getCurrentFragment().promptSignOutOrLogin(false);
        break;
      case R.id.settings_galaxy:
        collapseMenu(userSettingFab, userSettingMenuLayout, userSettingArcLayout);
        userSettingFab.setSelected(false);
        closeDrawers();
        // Passes the clicked view, so openDrawer's switch matches settings_galaxy and opens the
        // end drawer.
        openDrawer(android);
        break;
      default:
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Forwarded so the toggle built in setupViews can update for the new configuration.
    drawerToggle.onConfigurationChanged(configuration);
  }

  /**
   * Order matters here. loadVoucherInfo fills the fields that updateVoucherSplash reads.
   * SslProvider is initialized before the connection callback can start HTTPS uploads. setupDrawer
   * assigns drawerLayout and the menu fields that setupViews and the menu methods use. The
   * listeners exist before onResume registers them. The drawer is locked closed, so only code can
   * open it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);

    pendingSplash = true;
    interactiveFormEnabled = getResources().getBoolean(R.bool.InteractiveForm);
    com.facebook.appevents.AppEventsLogger.activateApp(getApplication());
    initAnalytics();
    // initialize SslProvider
    SslProvider.getInstance(this).initialize();
    startContentsUpdate();
    startImagesUpdate();
    loadVoucherInfo();
    updateVoucherSplash(contentDirName, voucherManifestPath, voucherZipPath);
    // activity layout init
    drawerLayout = findViewById(R.id.drawer_layout);
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    drawerLayout.setFocusableInTouchMode(false);
    setupDrawer();
    setupViews();

    SkyscapeLinks.syncSkyscapeAccount(getApplicationContext());

    fragmentCallbacks = new FragmentCallbacks();
    accountChangeListener = new AccountChangeListener();
    timestampListener = new TimestampListener();
    voucherResponseHandler = new VoucherResponseHandler();
    ignoredReceiver = new IgnoredReceiver();
    titleManagerConnection = new TitleManagerConnection(getApplicationContext());
    titleManagerConnection
            .connect(
                    new ConnectionListener() {
                      @Override
                      public void onDisconnected() {
                        Log.i(logTag, "onDisconnected");
                        BaseFragment fragment = getCurrentFragment();
                        if (fragment != null) fragment.onTitleManagerDisconnected();
                      }

                      // Refreshes the account, uploads any pending receipt for the current
                      // customer when the account manager is enabled, tells the top fragment, and
                      // then updates content access.
                      @Override
                      public void onConnected() {
                        Log.i(logTag, "onConnected");
                        refreshAccount();

                        if (AccountManager.getInstance(getApplicationContext()).isEnabled()) {
                          String userId = AppPrefs.getCustomerId();
                          String receipt = resolveUrl(userId);
                          if (receipt != null) {
                            new ReceiptUploadTask().execute(receipt);
                          }
                        }

                        BaseFragment fragment = getCurrentFragment();
                        if (fragment != null) fragment.onTitleManagerConnected();
                        updateContentAccess();
                      }
                    });

    // Runs last, so the home fragment is added after the drawer and listeners are in place.
    showHomeFragment(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    titleManagerConnection.disconnect();
  }

  /**
   * Mirrors onResume so each listener is registered only while the activity is in the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (receiverRegistered) {
      unregisterReceiver(fragmentCallbacks);
      receiverRegistered = false;
    }

    accountChangeListener.unregister(this.getApplicationContext());
    timestampListener.unregister(this.getApplicationContext());
    voucherResponseHandler.unregister(this.getApplicationContext());
    ignoredReceiver.unregister(this.getApplicationContext());
  }

  /**
   * Refreshes the account on every resume, so license and voucher state are re-checked after
   * returning from other screens. A download entity with status 5 while indices are not yet
   * available makes the downloader install again.
   */
  @Override
  protected void onResume() {
    super.onResume();
    refreshAccount();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.telbeza.lonestar.action.DOWNLOADED");
    filter.addAction("com.telbeza.lonestar.action.TITLEMANIFEST_DOWNLOAD");
    filter.addAction("com.telbeza.lonestar.action.PAUSED");
    filter.addAction("com.telbeza.lonestar.action.RESUMED");
    filter.addAction("com.telbeza.lonestar.action.CANCELLED");
    filter.addAction("com.telbeza.lonestar.action.DOWNLOAD_PROGRESS");
    filter.addAction("com.telbeza.lonestar.action.ZIP_PROGRESS");
    if (!receiverRegistered) {
      registerReceiver(fragmentCallbacks, filter);
      receiverRegistered = true;
    }

    accountChangeListener.register(this.getApplicationContext());
    timestampListener.register(this.getApplicationContext());
    voucherResponseHandler.register(this.getApplicationContext());
    ignoredReceiver.register(this.getApplicationContext());

    DownloadEntity entity = AppPrefs.getCurrentDownloadEntity();
    if (entity != null && entity.getStatus() == 5 &&
            !AppPrefs.isIndicesAvailable()) downloader.install(true);
  }

  /**
   * Only the galaxy, settings and forward ids open a drawer; any other view only refreshes the
   * user name in the header.
   */
  @Override
  public void openDrawer(View android) {
    switch (android.getId()) {
      case R.id.galaxy:
        drawerLayout.openDrawer(GravityCompat.START);
        break;
      case R.id.settings_galaxy:
      case R.id.navigation_forward:
        drawerLayout.openDrawer(GravityCompat.END);
        break;
    }
    if (AppPrefs.isAccountLinked()) {
      userNameText.setText(AppPrefs.getUsername());
    } else {
      userNameText.setText(getResources().getString(R.string.label_anonymous_user_settings));
    }
  }

  public void closeDrawers() {
    drawerLayout.closeDrawer(GravityCompat.START);
    drawerLayout.closeDrawer(GravityCompat.END);
  }

  /**
   * Opens the store listing page built from this package name; a toast is shown when no installed
   * app can handle the view intent.
   */
  public void rateApp() {
    Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id="
            + getApplicationContext().getPackageName());
    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    try {
      startActivity(rateAppIntent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(HomeActivity.this,
              getResources().getString(R.string.install_play_store), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Works only while connected and after fetchTitle has set currentTitle. A present receipt stores
   * product ID and edition from elements 0 and 1 of the page list, and transaction ID and date
   * from elements 0 and 1 of the purchased transaction. A missing receipt clears purchase state
   * and user notes only when neither the voucher nor the serial flag is set, so those purchases
   * outlast a missing store receipt.
   */
  protected void syncLicense() {
    TitleManagerApi api = getProduct();
    String customerId = AppPrefs.getCustomerId();
    if (api != null && currentTitle != null) {
      Boolean receiptPresent = api.hasTitle(customerId);
      AppPrefs.setReceiptAvailable(receiptPresent);
      if (receiptPresent) {
        String[] currentEdition = api.getPageList(customerId);
        AppPrefs.setPurchasedProductId(currentEdition[0]);
        AppPrefs.setPurchasedEdition(currentEdition[1]);
        String[] purchasedTransaction = api.getPurchasedTransaction(AppPrefs.getCustomerId());
        AppPrefs.setPurchasedTransactionId(purchasedTransaction[0]);
        AppPrefs.setPurchasedTransactionDate(purchasedTransaction[1]);
      } else {
        if (!AppPrefs.getVoucherBasedPurchase() &&
                !AppPrefs.getSerialNumberAvailable()) {
          resetPurchaseState();
          removeUserNotes();
        }
      }
    }
  }

  /**
   * fetchTitle runs first so syncLicense sees the current title. License sync and the
   * redeemVoucher(null) call are skipped during a download. A linked customer without a receipt
   * triggers redeemVoucher(null). loadPurchaseInfo runs last to re-check the stored voucher or
   * serial number for expiry.
   */
  public void refreshAccount() {
    fetchTitle();
    loadVoucherInfo();
    if (!AppUtils.isDownloadInProgress()) {
      syncLicense();
      String accLink = AppPrefs.getCustomerId();
      if (!AppPrefs.isReceiptAvailable() && !accLink.equals("anonymous"))
        redeemVoucher(null);
    }
    loadPurchaseInfo();
  }

  /**
   * Looks the title up by the product key resource. When online, the voucher-days request runs on
   * a new thread, because fetchVoucherDays makes a blocking network call.
   */
  protected void fetchTitle() {
    TitleManagerApi api = getProduct();
    if (api != null) {
      currentTitle = api.getTitle(getResources().getString(R.string.product_key_name));
      if (InternetChecker.isConnected() && currentTitle != null) {
        final String editionId = currentTitle.getCurrentEditionInAppProductID();
        final String productKey = getResources().getString(R.string.product_key_name);
        new Thread(
                new Runnable() {
                  public void run() {
                    fetchVoucherDays("Register", productKey, editionId);
                  }
                })
                .start();
      }
    }
  }

  /**
   * On API 21 and later, the text carries the description and store link, and a replacement-extras
   * bundle keyed by one social app's package gives that target only the link. Older versions share
   * just the link. The chooser gets the new-task flag, and a missing share target shows a toast.
   */
  public void shareApp() {
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    Intent chooser = Intent.createChooser(intent, this.getString(R.string.share_via));
    String shortName = getResources().getString(R.string.longName);
    String link = "https://play.google.com/store/apps/details?id="
            + getApplicationContext().getPackageName();
    String shareText = String.format(
            getResources().getString(R.string.app_link_description), shortName, link);

    try {
      if (Build.VERSION.SDK_INT >= 21) {
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        Bundle facebookBundle = new Bundle();
        facebookBundle.putString(Intent.EXTRA_TEXT, link);

        Bundle extras = new Bundle();
        String facebookPosterPkg = "com.facebook.katana"; // Facebook package

        extras.putBundle(facebookPosterPkg, facebookBundle); // For Facebook
        chooser.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, extras);
      } else {
        intent.putExtra(Intent.EXTRA_TEXT, link);
      }
      chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(chooser);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(HomeActivity.this,
              getResources().getString(R.string.install_app_to_share), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Receives and ignores every broadcast; it only takes part in the register and unregister calls
   * tied to onResume and onPause.
   */
  private class IgnoredReceiver extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  /**
   * Stores a redemption only when the code is success, handleVoucherResponse finds it unexpired,
   * and the matching purchase flag is not yet set. The edition is the text after the last dot of
   * the product ID, so "a.b.pro" gives "pro", and an ID without a dot gives the whole ID. Other
   * failure codes, except PRODUCT_NOT_ASSIGNED, show the server's Message when it is non-empty.
   */
  private class VoucherResponseHandler extends VoucherResponseCallback {
    @Override
    public void onResponse(String result) {
      try {
        JSONObject object = new JSONObject(result);
        int errorCode = object.getInt("ErrorCode");
        if (errorCode == VoucherStatus.SUCCESS.code && !handleVoucherResponse(object)) {
          String activationType = object.getString("RequestType");
          boolean isVoucherBased = AppPrefs.getVoucherBasedPurchase();
          boolean isSerialBased = AppPrefs.getSerialNumberAvailable();
          if (activationType.equals(ActivationType.VOUCHER_BASED.value) && !isVoucherBased) {
            JSONObject jsonObject = object.getJSONObject("Data");
            String appProductId = jsonObject.getString("AppProductId");
            String voucherCode = jsonObject.getString("VoucherCode");
            String edition = appProductId.substring(appProductId.lastIndexOf(".") + 1);
            AppPrefs.setVoucherBasedPurchase(true);
            AppPrefs.setPurchasedProductId(appProductId);
            AppPrefs.setPurchasedEdition(edition);
            // Reloads the voucher fields before updateVoucherSplash so the splash gets the newly
            // redeemed voucher's paths.
            loadVoucherInfo();
            Toast.makeText(getApplicationContext(), "Voucher " + voucherCode + " redeemed",
                    Toast.LENGTH_SHORT).show();
            if (groupDialog != null && groupDialog.isShowing()) {
              groupDialog.dismiss();
            }
            updateContentAccess();
            updateVoucherSplash(contentDirName, voucherManifestPath, voucherZipPath);
          } else if ((activationType.equals(ActivationType.SERIAL_NUMBER_BASED.value) ||
                  activationType.equals(ActivationType.SERIALNUMBER_VOUCHER_BASED.value)) &&
                          !isSerialBased) {
            JSONArray array = object.getJSONArray("Data");
            JSONObject jsonObject = array.getJSONObject(0);
            String appProductId = jsonObject.getString("InAppPurchaseId");
            String edition = appProductId.substring(appProductId.lastIndexOf(".") + 1);
            AppPrefs.setSerialNumberAvailable(true);
            AppPrefs.setPurchasedProductId(appProductId);
            AppPrefs.setPurchasedEdition(edition);
            updateContentAccess();
          }
        } else if (errorCode != VoucherStatus.SUCCESS.code &&
                errorCode != VoucherStatus.PRODUCT_NOT_ASSIGNED.code) {
          String message = object.getString("Message");
          if (!message.equals("")) {
            String title = getResources().getString(R.string.shortName);
            String okLabel = getResources().getString(R.string.label_ok);
            DialogHelper.createDialog(HomeActivity.this, title, message, okLabel, null).show();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Records the current time as yyyyMMddHHmmss in the America/Chicago zone, so the stored value
   * does not depend on the device's time zone.
   */
  private class TimestampListener extends TimestampCallback {
    @Override
    public void onTimestampRequested() {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
      sdf.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
      String timestamp = sdf.format(new Date());
      AppPrefs.setCatalogUpdateDatetime(timestamp);
    }
  }

  /**
   * On each account change notice, sends the full user profile to analytics.
   */
  private class AccountChangeListener extends AccountChangeCallback {
    @Override
    public void onAccountChanged() {
      sendUserProfile();
    }
  }

  /**
   * Progress events are forwarded only while the top fragment is a HomeFragment; other fragments
   * do not receive them. A manifest download refreshes the title, saves it into the stored
   * download entity, and may show the install prompt once.
   */
  class FragmentCallbacks extends DownloadStatusReceiver {

    @Override
    public void onDownloadPaused() {
      if (getCurrentFragment() != null && getCurrentFragment() instanceof HomeFragment) {
        getCurrentFragment().onDownloadPaused();
      }
    }

    @Override
    public void onDownloadProgress(int progress) {
      if (getCurrentFragment() != null && getCurrentFragment() instanceof HomeFragment) {
        getCurrentFragment().onDownloadProgress(progress);
      }
    }

    @Override
    public void onManifestDownloaded(boolean offlineZipComplete) {
      fetchTitle();
      DownloadEntity entity = AppPrefs.getCurrentDownloadEntity();
      if (entity != null) {
        entity.setTitle(currentTitle);
        AppPrefs.setCurrentDownloadEntity(entity);
      }
      if (AppInstaller.shouldPrompt(HomeActivity.this)) {
        if (!installPromptShown) {
          installPromptShown = true;
          AppInstaller.showPrompt(HomeActivity.this);
        }
      }
    }

    @Override
    public void onDownloadResumed() {
      if (getCurrentFragment() != null && getCurrentFragment() instanceof HomeFragment) {
        getCurrentFragment().onDownloadResumed();
      }
    }

    @Override
    public void onDownloadCancelled() {
      if (getCurrentFragment() != null && getCurrentFragment() instanceof HomeFragment) {
        getCurrentFragment().onDownloadCancelled();
      }
    }

    @Override
    public void onExtractionStarted() {
      if (getCurrentFragment() != null && getCurrentFragment() instanceof HomeFragment) {
        getCurrentFragment().onExtractionStarted();
      }
    }

    @Override
    public void onExtractionComplete() {
      if (getCurrentFragment() != null && getCurrentFragment() instanceof HomeFragment) {
        // The license is synced before the cover refresh and the completion call, so the fragment
        // sees the updated purchase state.
        syncLicense();
        getCurrentFragment().refreshCoverImage();
        getCurrentFragment().onExtractionComplete();
        // The receiver unregisters itself once the title is unpacked. Clearing the flag here stops
        // onPause from unregistering it a second time.
        if (receiverRegistered) {
          unregisterReceiver(fragmentCallbacks);
          receiverRegistered = false;
        }
      }
    }

    @Override
    public void onDownloadComplete() {
      if (getCurrentFragment() != null && getCurrentFragment() instanceof HomeFragment) {
        // A finished download is passed to the fragment as the start of extraction.
        getCurrentFragment().onExtractionStarted();
      }
    }
  }

  /**
   * Uploads a receipt in the background with a PUT and returns a message for onPostExecute to
   * show. On HTTPS, a 200 response is saved as the receipt; a 400 with code "1" or "3" is also
   * saved and the license re-synced; any 400 with a parsed body returns its message. All other
   * outcomes, including exceptions and the plain HTTP branch, return null, and no dialog is shown.
   */
  class ReceiptUploadTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
      try {
        String urlString = "https://app-api.vendor.example/api/receipt";

        URL endPoint = new URL(urlString);
        HttpURLConnection conn;
        JSONObject response;
        int responseCode;

        if (URLUtil.isHttpsUrl(urlString)) { // HTTPS
          HttpsURLConnection httpsConn = (HttpsURLConnection) endPoint.openConnection();
          byte[] json = buildReceiptPayload(params[0]);

          httpsConn.setRequestMethod("PUT");
          httpsConn.setSSLSocketFactory(SslProvider.getInstance(HomeActivity.this).getSslContext().getSocketFactory());
          httpsConn.setRequestProperty("Content-Type", "application/json");
          // Content-Length comes from the encoded byte count, not the string length, so multibyte
          // characters are counted correctly.
          httpsConn.setRequestProperty("Content-Length", String.valueOf(json.length));
          httpsConn.setConnectTimeout(30000);
          httpsConn.setDoOutput(true);
          // send the request body
          OutputStream outputStream = httpsConn.getOutputStream();
          outputStream.write(json);
          outputStream.flush();
          outputStream.close();

          responseCode = httpsConn.getResponseCode();
          String userId = AppPrefs.getCustomerId();
          String productKey = AppPrefs.getPurchasedProductId();
          if (responseCode == 200) {
            response = readJsonResponse(httpsConn);
            saveReceiptNote(userId, response.toString(), productKey);
          } else if (responseCode == 400) {
            response = readJsonResponse(httpsConn);
            if (response != null) {
              String code = response.getString("code");
              String message = response.getString("message");
              if (code.equalsIgnoreCase("1") || code.equalsIgnoreCase("3")) {
                saveReceiptNote(userId, response.toString(), productKey);
                syncLicense();
              }
              return message;
            }
          }
        } else {
          conn = (HttpURLConnection) endPoint.openConnection();
          byte[] json = buildReceiptPayload(params[0]);

          conn.setRequestMethod("PUT");
          conn.setRequestProperty("Content-Type", "application/json");
          conn.setRequestProperty("Content-Length", String.valueOf(json.length));
          conn.setConnectTimeout(30000);
          conn.setDoOutput(true);
          // send the request body
          OutputStream outputStream = conn.getOutputStream();
          outputStream.write(json);
          outputStream.flush();
          outputStream.close();

          responseCode = conn.getResponseCode();
          if (responseCode == 200) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
              sb.append(line);
            }
            bufferedReader.close();
          }
        }
      } catch (Exception e) {

      }
      return null;
    }

    @Override
    protected void onPostExecute(String message) {
      // Runs on the UI thread; a null message means nothing to show.
      super.onPostExecute(message);
      if (message != null) {
        showMessageDialog(message);
      }
    }
  }
}
