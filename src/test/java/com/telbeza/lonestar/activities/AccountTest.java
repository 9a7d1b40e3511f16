/*
 * Drives the account screens end to end under Robolectric by starting activities, typing into
 * their fields, tapping buttons and drawer items, then waiting on the main looper and DevicePart
 * until background work and server answers have landed. Activities started for a result are
 * chained by hand: next builds the screen the previous one asked for, and deliver returns that
 * screen's result once it has finished, so next, the user's actions and deliver must come in that
 * order. The checks read dialog texts, preferences, files under the app's storage and the server's
 * request log.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.account.AccountManager;
import com.telbeza.lonestar.remote.CurrentUserHolder;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs against the stand-ins: sign in and out, reset password, register, redeem. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit makes a new instance for each test, so this is that test's own application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by startHome; drawer, tapDrawer and signIn need it set first.
     */
    private HomeActivity home;

    /** A fresh start of the app: an earlier test's account manager holds that test's application. */
    @Before
    public void newProcess() throws Exception {
        // Must run before any activity is built, or the account manager and the other cleared
        // singletons would keep an earlier test's application.
        DevicePart.freshProcess();
    }

    /**
     * Runs every task queued on the main looper, so dialogs, results and callbacks posted by the
     * screens exist before a check reads them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the most recent dialog is looked at; null when none was shown or it has been dismissed,
     * which lets a test assert that nothing popped up.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The device reports a certificate error on the page's pinned certificate; returns what the page's client tells it. */
    static String sslAnswer(WebView page, int error) throws Exception {
        // The certificate comes from the app's own assets, so the reported error carries the same
        // certificate that the page's client compares against.
        X509Certificate pinned = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(page.getContext().getAssets().open("server_cert.pem"));
        // A one-element array lets the anonymous handler record its answer; it stays empty if the
        // client calls neither proceed nor cancel.
        String[] said = {""};
        // Calls the page's client directly, the way the WebView would when a TLS error occurs.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override public void proceed() { said[0] = "proceed"; }
            @Override public void cancel() { said[0] = "cancel"; }
        }, new SslError(error, new SslCertificate(pinned), "https://myaccount.vendor.example/"));
        return said[0];
    }

    /**
     * The title service is registered before home is built, so home's bind finds a binder; the
     * idle afterwards lets the connection callbacks run.
     */
    private void startHome() {
        DevicePart.registerTitleService();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
    }

    private NavigationView drawer() {
        return home.findViewById(R.id.settings_drawer_layout);
    }

    private void tapDrawer(int item) {
        // Runs the handler of the menu item as a tap would, then lets whatever it posted run.
        drawer().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Starts the activity that the given one started for a result, as the device does. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started screen can be taken once and
        // in the order it was started; the assertion makes sure it is the expected screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The original intent is passed on so the new screen gets the extras its starter put in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it. */
    private static void deliver(Activity from, Activity to) {
        // A result only exists once the screen has finished, so delivering earlier would hand back
        // nothing.
        assertTrue(from.isFinishing());
        ShadowActivity shadow = shadowOf(from);
        // The result code and data are those the finished screen set; the intent names the
        // finished screen's class.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void signInFormChecksFieldsServerAndConnectionAndResetsPassword() throws Exception {
        // Built on its own rather than from home, so no result goes anywhere; only this screen's
        // own checks are watched.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_loginpage).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.txt_login_email)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.txt_login_password)).getError());
        // Empty fields are caught in the form itself: each field shows an error and no request is
        // made, so no dialog appears.
        assertNull(dialogText());

        type(login, R.id.txt_login_email, "jane.doe@mail.example");
        type(login, R.id.txt_login_password, "wrong");
        login.findViewById(R.id.btn_login_loginpage).performClick();
        // The wrong password is only known after the server answers, hence the wait; the screen
        // stays open afterwards.
        DevicePart.await(() -> "The email or password is incorrect.".equals(dialogText()));
        assertFalse(login.isFinishing());
        // Dismissed so that the next dialogText call cannot read this message again.
        ShadowDialog.getLatestDialog().dismiss();

        // The reset link goes to the address still in the email field.
        login.findViewById(R.id.btn_reset_password).performClick();
        DevicePart.await(() -> "A link to reset your password was sent to jane.doe@mail.example.".equals(dialogText()));
        ShadowDialog.getLatestDialog().dismiss();
        type(login, R.id.txt_login_email, "who@mail.example");
        login.findViewById(R.id.btn_reset_password).performClick();
        DevicePart.await(() -> "No account is registered under who@mail.example.".equals(dialogText()));
        ShadowDialog.getLatestDialog().dismiss();

        login.findViewById(R.id.btn_contact_support).performClick();
        ContactSupportActivity support = next(login, ContactSupportActivity.class);
        assertEquals(login.getString(R.string.header_contact_support),
                ((TextView) support.findViewById(R.id.txt_header)).getText().toString());

        // With no active network the form refuses before any request is made, so its message is
        // checked at once, with no wait.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.btn_login_loginpage).performClick();
        assertEquals(login.getString(R.string.message_check_internet), dialogText());
    }

    /**
     * Needs home started and signed out, so that the drawer's first item opens the sign-in screen;
     * the screen finishing is the sign of a successful answer.
     */
    private void signIn(String email, String password) throws Exception {
        tapDrawer(R.id.action_signinout);
        LoginActivity login = next(home, LoginActivity.class);
        type(login, R.id.txt_login_email, email);
        type(login, R.id.txt_login_password, password);
        login.findViewById(R.id.btn_login_loginpage).performClick();
        DevicePart.await(login::isFinishing);
        deliver(login, home);
    }

    /** Opens the home's Table of Contents, which shows its first topic; returns that topic's page. */
    private String tableOfContentsTopic() throws Exception {
        RecyclerView indexes = home.findViewById(R.id.indices_list);
        // Robolectric gives the list no size, so it is measured and laid out at 480 by 800 to
        // create the holder for position 0 that is then clicked.
        indexes.measure(0, 0);
        indexes.layout(0, 0, 480, 800);
        indexes.findViewHolderForAdapterPosition(0).itemView.performClick();
        SplitscreenActivity reader = next(home, SplitscreenActivity.class);
        // The topic fragment is added later, so the wait polls until it exists.
        DevicePart.await(() -> reader.getSupportFragmentManager().findFragmentById(R.id.topicviewer_fragment) != null);
        ExpandableListView list = reader.findViewById(R.id.list_hierarchical);
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
        WebView page = reader.getSupportFragmentManager().findFragmentById(R.id.topicviewer_fragment)
                .getView().findViewById(R.id.topicView);
        // The address last loaded into the page is the topic's file URL.
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void signInKeepsTheSampleReadableAndFetchesProfileAndSignOutLeavesTheReceipt() throws Exception {
        // The sample title, downloaded on Wi-Fi as the device completes it.
        DevicePart.network(ConnectivityManager.TYPE_WIFI);
        startHome();
        // Downloads are completed inside the wait, so each poll also finishes any request enqueued
        // since the previous one; access turns true once the sample title is usable.
        DevicePart.await(() -> {
            DevicePart.completeDownloads();
            return AppUtils.hasAccess(home);
        });
        assertEquals("Sign In", drawer().getMenu().getItem(0).getTitle().toString());

        signIn("jane.doe@mail.example", "heart123");
        // The customer id and username come from the server's answer to the sign-in.
        assertEquals("1001", AppPrefs.getCustomerId());
        assertEquals("jane.doe@mail.example", AppPrefs.getUsername());
        String topic = tableOfContentsTopic();
        // After sign-in the topic is read from the signed-in customer's folder, not from the
        // anonymous one.
        assertTrue(topic, topic.startsWith("file://" + AppStorage.getRootDirPath(context, "1001", false) + "/"));
        assertTrue(new File(topic.substring(7)).isFile());
        assertEquals("Sign Out", drawer().getMenu().getItem(0).getTitle().toString());
        TextView header = drawer().getHeaderView(0).findViewById(R.id.txt_user);
        assertEquals("jane.doe@mail.example", header.getText().toString());

        // Runs the services and jobs that sign-in started; they write the module list and the
        // profile that the next checks read.
        DevicePart.runServices();
        idle();
        assertTrue(new File(AppStorage.getUserDataDir(context), "modules.json").exists());
        assertEquals("Jane", CurrentUserHolder.getCurrentUser(context).getFirstName());
        assertTrue(AppPrefs.getMixpanelServerPropsSet());

        tapDrawer(R.id.action_signinout);
        // Sign-out asks for confirmation first; button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        SkyscapeAccountLinkActivity link = next(home, SkyscapeAccountLinkActivity.class);
        // A receipt verified for jane stays hers: neither the signed-out user nor the next account owns it.
        File receipt = new File(AppStorage.getBaseDirPath(context), "1001/Receipts/com.telbeza.lonestar.ed20.json");
        receipt.getParentFile().mkdirs();
        Files.write(receipt.toPath(), "{\"productId\": \"com.telbeza.lonestar.ed20\"}".getBytes());
        deliver(link, home);
        // After sign-out the account is unlinked, the id and username fall back to "anonymous",
        // and the receipt does not make the signed-out user subscribed.
        assertFalse(AppPrefs.isAccountLinked());
        assertEquals("anonymous", AppPrefs.getCustomerId());
        assertEquals("anonymous", AppPrefs.getUsername());
        assertFalse(AccountManager.getInstance(context).isSubscribed());
        topic = tableOfContentsTopic();
        assertTrue(topic, topic.startsWith("file://" + AppStorage.getRootDirPath(context, "anonymous", false) + "/"));
        assertEquals("Sign In", drawer().getMenu().getItem(0).getTitle().toString());
        assertEquals(home.getString(R.string.label_anonymous_user_settings), header.getText().toString());

        // A second account signs in; it is not subscribed by the first one's receipt, and the file
        // is left where it was.
        signIn("sam.lee@mail.example", "nurse456");
        assertEquals("1002", AppPrefs.getCustomerId());
        assertFalse(AccountManager.getInstance(context).isSubscribed());
        assertTrue(receipt.exists());
    }

    /** The requests the stand-in server has answered so far, as its log lists them. */
    private static String served() throws Exception {
        // The server's log sits in the same folder as the hosts file named by the
        // jdk.net.hosts.file property; it is read whole each time, so it may include requests from
        // earlier tests.
        File log = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "server.log");
        return new String(Files.readAllBytes(log.toPath()));
    }

    private static int count(String text, String part) {
        // Pattern.quote makes the dots and other signs match literally, and limit -1 keeps
        // trailing empty pieces, so n matches give n+1 pieces: "a-b-" split on "-" is
        // ["a","b",""], which counts 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static void submitCode(String code) {
        // Fills the code field of the latest dialog and presses its positive button.
        Dialog group = ShadowDialog.getLatestDialog();
        ((EditText) group.findViewById(R.id.group_name)).setText(code);
        group.findViewById(android.R.id.button1).performClick();
        idle();
    }

    @Test
    public void redeemAsksToSignInThenRegistrationLinksAndTheLicenceServerRefusesCodes() throws Exception {
        String voucherDays = "GET api.vendor.example/api/voucher -> 400";
        // Counted before start, so the wait below is only met by a request made during this start.
        int asked = count(served(), voucherDays);
        AppPrefs.setDefaultVoucherDays(30);
        startHome();
        DevicePart.await(() -> count(served(), voucherDays) > asked);
        // The server answers the voucher request with an error, so the default of 30 days set
        // beforehand is kept.
        assertEquals(30, AppPrefs.getDefaultVoucherDays());

        tapDrawer(R.id.action_group_name);
        // Redeeming while signed out only asks the user to sign in.
        assertEquals(home.getString(R.string.msg_sign_in_to_redeem), dialogText());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        LoginActivity login = next(home, LoginActivity.class);
        login.findViewById(R.id.btn_register_loginpage).performClick();
        // The registration prompt quotes the 30 days kept above.
        assertEquals("Create an account to access FULL content for 30 days.", dialogText());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        RegistrationVoucher registration = next(login, RegistrationVoucher.class);
        WebView page = registration.findViewById(R.id.registration_webview);
        // The device id at the end of the address varies, so only the prefix is compared.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(
                "https://myaccount.vendor.example/registration?appcode=LS&devicetype=Android&os=and&deviceid="));
        // Of the device's certificate errors, only an untrusted issuer is passed for the pinned certificate.
        assertEquals("proceed", sslAnswer(page, SslError.SSL_UNTRUSTED));
        assertEquals("cancel", sslAnswer(page, SslError.SSL_DATE_INVALID));
        // The registration site's own pages load in the page.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://myaccount.vendor.example/registration/step2"));
        assertFalse(registration.isFinishing());
        // The device's part: the registration page ends on its final address.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://myaccount.telbeza.example/registered#c=1002&u=sam.lee@mail.example");
        // The results go back one screen at a time: registration to sign-in, then sign-in to home.
        deliver(registration, login);
        deliver(login, home);
        assertEquals("1002", AppPrefs.getCustomerId());
        assertEquals("sam.lee@mail.example", AppPrefs.getUsername());
        assertEquals("Sign Out", drawer().getMenu().getItem(0).getTitle().toString());

        // The linked account is asked for its code at once; the licence stand-in refuses it.
        submitCode("FREE-2026");
        // Runs the redeem work the code started; the refusal then shows as a dialog and no voucher
        // purchase is recorded.
        DevicePart.runServices();
        idle();
        assertEquals("Voucher code FREE-2026 is not valid.", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(AppPrefs.getVoucherBasedPurchase());

        tapDrawer(R.id.action_group_name);
        // An empty code ends with no dialog showing.
        submitCode("");
        DevicePart.runServices();
        idle();
        assertNull(dialogText());

        tapDrawer(R.id.action_report_issue);
        // The drawer's report entry opens the same support screen as contact support, with a
        // different header.
        ContactSupportActivity support = next(home, ContactSupportActivity.class);
        assertEquals(home.getString(R.string.header_report_issue),
                ((TextView) support.findViewById(R.id.txt_header)).getText().toString());
    }
}
