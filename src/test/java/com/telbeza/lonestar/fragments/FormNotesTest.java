package com.telbeza.lonestar.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.activities.HomeActivity;
import com.telbeza.lonestar.remote.util.AppStorage;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Form notes in a topic opened on the home screen; qualifier mcc999 turns R.bool.InteractiveForm on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class FormNotesTest {

    private static final String FORM = "<html><body><textarea id=\"note1\"></textarea></body></html>";
    private static final String FILLED = FORM.replace("id=\"note1\">", "id=\"note1\" value=\"Chest pain\">");

    private final Context context = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private String topicUrl;

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Opens the topic as the favourites list does, and returns its page view. */
    private WebView openTopic() {
        TopicFragment topic = TopicFragment.newInstance(topicUrl, "Intake Form", null, "f1", false, false);
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, topic, TopicFragment.class.getSimpleName()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return topic.getView().findViewById(R.id.topicView);
    }

    /** A link of the page, then the page's script answering the source request with its HTML. */
    private static void submit(WebView page, String link) throws Exception {
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, link);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("source://"));
        client.shouldOverrideUrlLoading(page, "source://" + URLEncoder.encode(FILLED, "UTF-8"));
    }

    @Test
    public void formNotesAreSavedFilledBackAndPrinted() throws Exception {
        // A sample title holding a form topic; its hidden id names the library page it prints into.
        File title = new File(AppStorage.getRootDirPath(context, "anonymous", false), "lonestar.sample");
        write(new File(title, "meta/targets.json"),
                "{\"f1\": {\"title\": \"Intake Form\", \"Target\": \"forms/intake.html\", \"hiddenId\": \"e/content/library.html\"}}");
        write(new File(title, "content/forms/intake.html"), FORM);
        write(new File(title, "content/library.html"), "<table><tr><td><div id=\"note1\">-</div></td></tr></table>");
        topicUrl = "file://" + title + "/content/forms/intake.html";
        DevicePart.freshProcess();
        DevicePart.registerTitleService();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        submit(openTopic(), "file:///savenotes");
        assertEquals("Note saved!", ShadowToast.getTextOfLatestToast());
        JSONObject notes = new JSONObject(read(new File(context.getFilesDir(), "Notes/latest_common.json")));
        assertEquals("anonymous", notes.getString("customer_id"));
        JSONObject entry = notes.getJSONArray("subTopics").getJSONObject(0);
        assertEquals("Intake Form", entry.getString("subTopicName"));
        assertEquals("Chest pain", entry.getString("note1"));

        WebView page = openTopic();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/content/output/tempHTML.html"));
        assertTrue(read(new File(title, "content/output/tempHTML.html")).contains(">Chest pain</textarea>"));

        DevicePart.Printing.jobs.clear();
        submit(page, "file:///generatetopdf");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(read(new File(context.getFilesDir(), "Notes/newFile.html")).contains("Chest pain"));
        assertEquals(Arrays.asList(context.getString(R.string.app_name) + "_Print"), DevicePart.Printing.jobs);
    }
}
