/*
 * Robolectric tests of the reader on the unpacked sample title: index lists, search, locked
 * topics, links inside topics, notes, voice notes, the tablet layout and the home screen's lists.
 * Before each test, the setup resets the process, connects the title service and stores the title
 * in the static BaseActivity.currentTitle. It also unpacks the sample edition, records a download
 * entity and loads the edition's index lists. open() builds the reader on one of those lists and
 * stores the controller and activity in fields. Because of that, the helpers that read reader or
 * controller work only after open(). settle() idles the looper and then reports the shown page as
 * finished, because the Robolectric WebView renders nothing. Assertions compare the URL the topic
 * WebView last loaded against the content directory.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.dialogs.RatingDialog;
import com.telbeza.lonestar.fragments.AudioNotesDialog;
import com.telbeza.lonestar.fragments.HomeFragment;
import com.telbeza.lonestar.fragments.NotesPopupDialog;
import com.telbeza.lonestar.fragments.TopicFragment;
import com.telbeza.lonestar.models.DownloadEntity;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Item;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The reader on the sample title downloaded from the stand-in content host. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private List<HierarchicalList> lists;
    private String content;
    /**
     * Set by open(); the tests use it to pause, resume or destroy the reader.
     */
    private ActivityController<SplitscreenActivity> controller;
    private SplitscreenActivity reader;

    @Before
    public void sampleTitle() throws Exception {
        DevicePart.freshProcess();
        TitleManagerApi api = DevicePart.connectTitleService();
        String key = context.getString(R.string.product_key_name);
        // The title is kept in a static field that the activities read, so it is set before any
        // reader is built.
        BaseActivity.currentTitle = api.getTitle(key);
        // The edition name is the product key, a dot, then the title's sample name; it also names
        // the unpacked folder.
        String edition = key + "." + BaseActivity.currentTitle.getSample();
        content = "file://" + DevicePart.unpackSampleTitle(edition) + "/content/";
        // A saved download entity for the title with status 5, which the activities read from the
        // prefs.
        AppPrefs.setCurrentDownloadEntity(new DownloadEntity(0L, BaseActivity.currentTitle, 5));
        // The lists returned here are what open() passes to the reader by index.
        lists = api.listChildren("anonymous", edition, false);
    }

    /** Lets the list parser deliver and the WebView finish the shown page, as the device does. */
    private TopicFragment settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        TopicFragment topic = (TopicFragment) reader.getSupportFragmentManager().findFragmentById(R.id.topicviewer_fragment);
        if (topic != null) {
            loaded(topic);
        }
        return topic;
    }

    /**
     * Robolectric's WebView loads nothing, so the page-finished callback is fired by hand with the
     * last loaded URL. The code that runs after a page loads then runs as it would on a device.
     */
    private static void loaded(TopicFragment topic) {
        shadowOf(web(topic)).getWebViewClient().onPageFinished(web(topic), shown(topic));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list is picked by its index in the edition's lists.
     */
    private TopicFragment open(int list) throws Exception {
        Intent intent = new Intent(context, SplitscreenActivity.class).putExtra("HIERARCHICAL_LIST", lists.get(list));
        controller = Robolectric.buildActivity(SplitscreenActivity.class, intent).setup();
        reader = controller.get();
        return settle();
    }

    private static WebView web(TopicFragment topic) {
        return topic.getView().findViewById(R.id.topicView);
    }

    private static String shown(TopicFragment topic) {
        return shadowOf(web(topic)).getLastLoadedUrl();
    }

    private ExpandableListView list() {
        return reader.findViewById(R.id.list_hierarchical);
    }

    /**
     * A negative child taps the group row. A child tap first expands the group, because a child of
     * a collapsed group has no flat position to click. For example, tap(0, 2) expands group 0 and
     * clicks the flat position of its third child.
     */
    private void tap(int group, int child) {
        ExpandableListView list = list();
        if (child >= 0) {
            list.expandGroup(group);
        }
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
    }

    private void search(String text) throws Exception {
        EditText edit = reader.findViewById(R.id.search_text);
        edit.setText(text);
        // A key-down Enter on the field runs the search. settle() then lets the filtered list
        // arrive.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The request code is compared on its low 16 bits only. A request started through a fragment
     * carries extra bits above them, so the mask lets it match the plain code.
     */
    private Intent started(Class<? extends Activity> type, int request) {
        ShadowActivity.IntentForResult next = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(request, next.requestCode & 0xffff);
        return next.intent;
    }

    @Test
    public void indexListSearchLockedTopicsAndIndexChoiceOnAPhone() throws Exception {
        TopicFragment topic = open(1);
        // The flat index: the first topic that is not locked opens, beside the open drawer.
        assertEquals(4, list().getExpandableListAdapter().getGroupCount());
        assertEquals(content + "diabetes.html", shown(topic));
        DrawerLayout drawer = reader.findViewById(R.id.topic_activity_drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        shadowOf(reader).clickMenuItem(R.id.hierarchical_list_action_search);
        search("heart");
        // "heart" narrows the index to one group; an empty query brings all four back.
        assertEquals(1, list().getExpandableListAdapter().getGroupCount());
        search("");
        assertEquals(4, list().getExpandableListAdapter().getGroupCount());

        tap(2, -1);
        topic = settle();
        assertEquals(content + "heart_failure.html", shown(topic));
        // Picking a topic on a phone hides the topic list, and the static flag records that.
        assertFalse(SplitscreenActivity.topicListVisible);

        // A locked topic opens the purchase screen; after three, an anonymous user with trial days
        // is asked to create an account.
        AppPrefs.setDefaultVoucherDays(7);
        Intent purchase = null;
        // Each of the three taps on the locked topic starts the purchase screen with request 2 and
        // no carousel. pause().resume() returns the reader to the foreground between taps, as
        // coming back from that screen does.
        for (int i = 0; i < 3; i++) {
            tap(0, -1);
            purchase = started(PurchaseActivity.class, 2);
            assertFalse(purchase.getBooleanExtra("show_carousel", true));
            controller.pause().resume();
        }
        tap(0, -1);
        assertEquals("Create an account to access FULL content for 7 days.", message(ShadowDialog.getLatestDialog()));
        yes();
        // Accepting the account prompt starts the voucher screen with request 7, marked as a
        // redeem attempt.
        assertTrue(started(RegistrationVoucher.class, 7).getBooleanExtra("isVoucherRedeemAttempted", false));

        // "View sample topics" on the purchase screen brings the table of contents, first group open.
        shadowOf(reader).receiveResult(purchase, Activity.RESULT_OK, new Intent().putExtra("view_sample_topics", true));
        settle();
        assertEquals(4, list().getExpandableListAdapter().getGroupCount());
        assertTrue(list().isGroupExpanded(0));

        // Choosing an index: the "Favorites & Notes" entry lists the topics read so far.
        shadowOf(reader).clickMenuItem(R.id.action_index_selection);
        // Choosing an index starts the index chooser with request 5.
        Intent choose = started(SelectIndexActivity.class, 5);
        SelectIndexActivity chooser = Robolectric.buildActivity(SelectIndexActivity.class, choose).setup().get();
        RecyclerView rows = chooser.findViewById(R.id.indexList_recycler_view);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's own result code and intent are passed back to the reader.
        shadowOf(reader).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        settle();
        assertEquals("Recent Topics History", ((Item) list().getExpandableListAdapter().getGroup(0)).Name);
        // Two topics have been read: diabetes on open and heart failure from the tap. Locked
        // topics started the purchase screen instead of opening.
        assertEquals(2, list().getExpandableListAdapter().getChildrenCount(0));
        shadowOf(reader).clickMenuItem(R.id.hierarchical_list_action_search);
        search("Heart");
        // The capitalised query finds the topic in the history list as well.
        assertEquals("Heart Failure", ((Item) list().getExpandableListAdapter().getChild(0, 0)).Name);
    }

    @Test
    public void firstTopicPickedOnAPhoneClosesTheDrawer() throws Exception {
        // An index that opens no topic by itself: its first entry is a heading.
        Files.write(new File(content.substring(7), "../meta/Heads.json").toPath(),
                "{\"items\":[{\"Name\":\"Cardiology\"},{\"Name\":\"Hypertension\",\"TargetId\":\"t1\"}]}".getBytes(StandardCharsets.UTF_8));
        lists.get(1).setFileName("Heads.json");
        // With a heading first, the reader opens no topic on its own and settle() returns null.
        assertNull(open(1));
        // The second entry carries a target, so tapping it opens a topic.
        tap(1, -1);
        assertEquals(content + "hypertension.html", shown(settle()));
        assertFalse(SplitscreenActivity.topicListVisible);
    }

    @Test
    public void topicViewerLinksSearchFontStarAndRating() throws Exception {
        // With four views already counted, the topic opened here is the fifth.
        AppPrefs.setTopicViewCount(4);
        TopicFragment topic = open(0);
        assertEquals(content + "hypertension.html", shown(topic));
        // The fifth topic viewed asks for a rating.
        Fragment rating = reader.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(rating instanceof RatingDialog);
        ((RatingDialog) rating).dismiss();

        // A table-of-contents entry with an anchor opens the topic at that anchor.
        tap(0, 2);
        topic = settle();
        assertEquals(content + "heart_failure.html#treatment", shown(topic));
        // Opening the next topic leaves no rating dialog behind.
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("dialog"));

        WebView web = web(topic);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link to an unlocked topic returns false and loads in the WebView. A link to a locked
        // topic is handled by the reader, which starts the purchase screen.
        assertFalse(client.shouldOverrideUrlLoading(web, content + "hypertension.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, content + "asthma.html"));
        started(PurchaseActivity.class, 2);
        client.shouldOverrideUrlLoading(web, "https://www.example.org/guide");
        assertEquals("http://www.example.org/guide", shadowOf(reader).getNextStartedActivity().getDataString());
        // The page's media link opens the image on the content host, where the catalog's media URL points.
        String media = Jsoup.parse(new File(content.substring(7), "heart_failure.html"), "UTF-8").select("a[href^=artinart:]").attr("href");
        client.shouldOverrideUrlLoading(web, media);
        assertEquals("http://download.content.example/media/ecg.png", shadowOf(reader).getNextStartedActivity().getDataString());
        // The popup WebView loads the anchor inside the current page.
        client.shouldOverrideUrlLoading(web, "popup:#treatment");
        WebView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.webview_popup);
        assertEquals(content + "heart_failure.html#treatment", shadowOf(popup).getLastLoadedUrl());
        // Notes links open the text notes dialog and voice_notes links open the audio dialog, both
        // under the "dialog" tag.
        client.shouldOverrideUrlLoading(web, "notes:Diuretics");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NotesPopupDialog);
        client.shouldOverrideUrlLoading(web, "voice_notes:Diuretics");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("dialog") instanceof AudioNotesDialog);
        ((AudioNotesDialog) reader.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();

        // Find in page keeps its history; an empty query only shows its alert.
        shadowOf(reader).clickMenuItem(R.id.topic_action_search);
        View searchView = topic.getView().findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, searchView.getVisibility());
        ((TextView) searchView.findViewById(R.id.txt_search_query)).setText("beta");
        searchView.findViewById(R.id.btn_search).performClick();
        // Running a search hides the search view and stores the query in the search history.
        assertEquals(View.GONE, searchView.getVisibility());
        assertTrue(AppPrefs.getSearchHistory().contains("beta"));
        topic.showSearchView();
        // The reopened view is searched without typing, and the empty-search alert appears.
        searchView.findViewById(R.id.btn_search).performClick();
        assertEquals(context.getString(R.string.empty_Search_text), message(ShadowDialog.getLatestDialog()));

        // The elastic menu's font buttons change the size kept in the prefs.
        View menu = topic.getView().findViewById(R.id.elastic_menu);
        menu.findViewById(R.id.elasticMenuLauncher).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.elasticMenuCardContainer).getVisibility());
        int size = AppPrefs.getFontSize();
        menu.findViewById(R.id.fontPlusMenuIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each font step is 2: a size of 16 becomes 18 in both the prefs and the WebView, and the
        // minus button brings it back to 16.
        assertEquals(size + 2, AppPrefs.getFontSize());
        assertEquals(size + 2, web.getSettings().getDefaultFontSize());
        // Choosing a font step also collapses the menu.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.elasticMenuCardContainer).getVisibility());
        menu.findViewById(R.id.fontMinusMenuIcon).performClick();
        assertEquals(size, AppPrefs.getFontSize());

        // The star's popup menu adds the topic to the favourites.
        Toolbar toolbar = topic.getView().findViewById(R.id.topic_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_favourites, 0);
        ListView entries = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Add To Favorites", entries.getAdapter().getItem(0).toString());
        // The first popup row adds the current topic, Heart Failure, to the favourites.
        entries.performItemClick(null, 0, 0);
        assertTrue(AppUtils.isFavourite("Heart Failure"));

        // Back in the reader leaves it.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsListAndTopicSideBySide() throws Exception {
        TopicFragment topic = open(0);
        assertNull(reader.findViewById(R.id.topic_activity_drawer));
        View list = reader.findViewById(R.id.topiclist_fragment);
        assertEquals(View.VISIBLE, list.getVisibility());
        ((Toolbar) reader.findViewById(R.id.hierarchical_list_universal_toolbar)).getChildAt(0).performClick();
        assertEquals(View.GONE, list.getVisibility());
        Toolbar toolbar = topic.getView().findViewById(R.id.topic_toolbar);
        // Once the list is hidden, the topic's navigation button is described as showing the index
        // list.
        assertEquals(context.getString(R.string.show_index_list_description), toolbar.getNavigationContentDescription());
        reader.showIndexList();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void textNoteIsWrittenReopenedAndDeleted() throws Exception {
        TopicFragment topic = open(0);
        View menu = topic.getView().findViewById(R.id.elastic_menu);
        // A text note is stored in the product's notes folder, in a file named after the topic
        // title with ".txt".
        File note = new File(AppStorage.getNotesDirPath(context, context.getString(R.string.productUUID)), "Hypertension.txt");

        menu.findViewById(R.id.notesMenuIcon).performClick();
        View dialog = noteDialog();
        dialog.findViewById(R.id.btn_save).performClick();
        // Saving with no text shows an alert and writes nothing.
        assertEquals("No Note to save. Please add some text.", message(ShadowDialog.getLatestDialog()));
        ((EditText) dialog.findViewById(R.id.tv_notes_date)).setText("Recheck in 4 weeks");
        dialog.findViewById(R.id.btn_close).performClick();
        // Closing with unsaved text asks first; accepting the question writes the note.
        yes();
        assertEquals("Recheck in 4 weeks", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));

        // A note that only mentions a "Note" keeps its first characters when it is read back.
        Files.write(note.toPath(), "Notebook entry".getBytes(StandardCharsets.UTF_8));
        // true opens the existing note instead of a blank one.
        topic.showTextNotes(true);
        dialog = noteDialog();
        assertEquals("Notebook entry", ((EditText) dialog.findViewById(R.id.tv_notes_date)).getText().toString());
        dialog.findViewById(R.id.btn_delete).performClick();
        // Delete also asks first; accepting removes the file.
        yes();
        assertFalse(note.exists());
    }

    /**
     * Idles so the posted dialog transaction runs, then checks that the "dialog" fragment is the
     * notes dialog.
     */
    private View noteDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = reader.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof NotesPopupDialog);
        return dialog.getView();
    }

    @Test
    public void voiceNoteRecordsPlaysAndIsDeleted() throws Exception {
        TopicFragment topic = open(0);
        View menu = topic.getView().findViewById(R.id.elastic_menu);

        // Denying the microphone closes the dialog.
        menu.findViewById(R.id.voiceNotesMenuIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(reader).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // The denial is delivered through the activity's own permission callback, with the request
        // code the reader used.
        reader.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // After the denial, no dialog fragment is left.
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("dialog"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Counts each time a media player loads a source. Every source reports 3000 ms of sound
        // with no preparation delay.
        int[] loads = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            loads[0]++;
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        menu.findViewById(R.id.voiceNotesMenuIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AudioNotesDialog voice = (AudioNotesDialog) reader.getSupportFragmentManager().findFragmentByTag("dialog");
        View view = voice.getView();
        // The recording is stored beside the text notes, named after the topic with ".m4a".
        File recording = new File(AppStorage.getNotesDirPath(context, context.getString(R.string.productUUID)), "Hypertension.m4a");

        view.findViewById(R.id.btn_record).performClick();
        // While recording, play is disabled.
        assertFalse(view.findViewById(R.id.btn_play).isEnabled());
        // The device's recorder writes the sound to the path it was given.
        assertEquals(context.getString(R.string.start_audio_record), ShadowToast.getTextOfLatestToast());
        // The shadow recorder writes no file, so the test puts bytes at the recording path.
        // Whether play is enabled after a stop depends on that file existing.
        Files.write(recording.toPath(), new byte[] {0, 0, 0, 24});
        view.findViewById(R.id.btn_record).performClick();
        assertTrue(view.findViewById(R.id.btn_play).isEnabled());

        view.findViewById(R.id.btn_play).performClick();
        assertEquals(context.getString(R.string.play_audio_record), ShadowToast.getTextOfLatestToast());
        // While playing, record is disabled; pausing enables it again.
        assertFalse(view.findViewById(R.id.btn_record).isEnabled());
        view.findViewById(R.id.btn_play).performClick();
        assertEquals(context.getString(R.string.pause_audio_record), ShadowToast.getTextOfLatestToast());
        assertTrue(view.findViewById(R.id.btn_record).isEnabled());
        // A recording made while paused is the one played next, not the paused player.
        view.findViewById(R.id.btn_record).performClick();
        // Recording again while playback is paused replaces the file. The next play loads it, so
        // the load count rises by exactly one.
        view.findViewById(R.id.btn_record).performClick();
        int played = loads[0];
        view.findViewById(R.id.btn_play).performClick();
        assertEquals(played + 1, loads[0]);
        view.findViewById(R.id.btn_play).performClick();

        view.findViewById(R.id.btn_delete).performClick();
        assertFalse(recording.exists());
        // Deleting removes the file, resets the timer to "00:00" and disables play.
        assertEquals("00:00", ((TextView) view.findViewById(R.id.txt_time)).getText().toString());
        assertFalse(view.findViewById(R.id.btn_play).isEnabled());
        // A recording that left no file (a failed stop deletes it) offers nothing to play.
        view.findViewById(R.id.btn_record).performClick();
        // This time no file is written before the stop, so play stays disabled.
        view.findViewById(R.id.btn_record).performClick();
        assertFalse(view.findViewById(R.id.btn_play).isEnabled());
    }

    @Test
    public void indexEntryWithoutATopicListsItsOwnTopics() throws Exception {
        // The first entry has nested topics but no target, and the second has neither.
        Files.write(new File(content.substring(7), "../meta/drugs.json").toPath(), ("{\"items\":[{\"Name\":\"Beta Blockers\",\"items\":"
                + "[{\"Name\":\"Hypertension\",\"TargetId\":\"t1\"}]},{\"Name\":\"Cardiac Drugs\"}]}").getBytes(StandardCharsets.UTF_8));
        lists.get(1).setFileName("drugs.json");
        open(1);
        // An entry without a target lists its own topics in a popup, which is dismissed before the
        // next tap.
        tap(0, -1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        tap(1, -1);
        ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_index_entry);
        // An entry with no topics still opens the popup, with no rows.
        assertEquals(0, rows.getAdapter().getCount());
    }
    @Test
    public void homeListsFavouritesNotesAndHistory() throws Exception {
        open(0);
        // The second table-of-contents entry opens Heart Failure after the Hypertension topic
        // shown on open, so the history holds both.
        tap(0, 1);
        settle();
        File notes = new File(AppStorage.getNotesDirPath(context, context.getString(R.string.productUUID)));
        notes.mkdirs();
        // A text note for Hypertension is written so the notes tab has one row.
        Files.write(new File(notes, "Hypertension.txt").toPath(), "Recheck".getBytes(StandardCharsets.UTF_8));

        // On Wi-Fi the home screen checks the title download again and completes it.
        DevicePart.network(ConnectivityManager.TYPE_WIFI);
        // The home activity is built while the reader's state is still in the prefs.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Up to 200 rounds of 50 ms let downloads complete until the home reports access.
        for (int i = 0; i < 200 && !AppUtils.hasAccess(home); i++) {
            DevicePart.completeDownloads();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If access never comes, the failure message shows the entity's status.
        assertTrue(String.valueOf(AppPrefs.getCurrentDownloadEntity().getStatus()), AppUtils.hasAccess(home));

        // The history popup lists the topics opened, the latest first, and opens them.
        home.findViewById(R.id.history_card).performClick();
        ListView history = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_index_entry);
        assertEquals("Heart Failure", history.getAdapter().getItem(0));
        assertEquals("Hypertension", history.getAdapter().getItem(1));
        // Row 1 is Hypertension; choosing it shows the topic inside the home's fragment container.
        history.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(content + "hypertension.html", shown((TopicFragment) shown));
        // Back on a topic opened from the home screen returns to the home screen.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from that topic shows the home fragment again without finishing the activity.
        assertTrue(!home.isFinishing() && home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);

        // Favourites & Notes: three tabs with their empty states; a note opens its topic with the note.
        home.findViewById(R.id.toolbar_btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment lists = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The empty-state text is one view shared by all three tabs; each tab changes its text.
        TextView empty = lists.getView().findViewById(R.id.no_topics_to_display);
        assertEquals(context.getString(R.string.no_topics_added_to_favourites_text), empty.getText().toString());
        com.google.android.material.bottomnavigation.BottomNavigationView tabs = lists.getView().findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.navigation_audio_notes);
        assertEquals("No Audio Notes added to any Topic.", empty.getText().toString());
        tabs.setSelectedItemId(R.id.navigation_notes);
        // The notes tab holds the note written above, so the empty text is hidden.
        assertEquals(View.GONE, empty.getVisibility());
        RecyclerView rows = lists.getView().findViewById(R.id.favourites_notes_list);
        // The list is laid out so that its first row has a view holder to click.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TopicFragment topic = (TopicFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The note dialog opens only after the topic's page reports finished, so the finish is
        // fired here.
        loaded(topic);
        Fragment note = home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(note instanceof NotesPopupDialog);
        assertEquals("Recheck", ((EditText) note.getView().findViewById(R.id.tv_notes_date)).getText().toString());

        // Back in the topic closes its search first, then steps back in its pages.
        ((NotesPopupDialog) note).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        topic.showSearchView();
        // The first back press closes the open search view and does not leave the topic.
        topic.onBackPressed();
        assertEquals(View.GONE, topic.getView().findViewById(R.id.searchView).getVisibility());
        shadowOf(web(topic)).setCanGoBack(true);
        topic.onBackPressed();
        // Once the WebView can go back, the next back press steps back one page.
        assertEquals(1, shadowOf(web(topic)).getGoBackInvocations());
        // Back on the home screen returns to the Favourites & Notes list.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the home screen returns the same Favourites & Notes fragment instance that was
        // shown before.
        assertEquals(lists, home.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
