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

/**
 * Form notes in the sample title's form topic, opened on the home screen; qualifier mcc999 turns
 * R.bool.InteractiveForm on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class FormNotesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private String topicUrl;
    private String filled;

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

    /** A link of the page (href resolved beside the page), then the page's script answering the source request with its HTML, encodeURI'd. */
    private void submit(WebView page, String href) throws Exception {
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, topicUrl.substring(0, topicUrl.lastIndexOf('/') + 1) + href);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("source://"));
        client.shouldOverrideUrlLoading(page, "source://" + URLEncoder.encode(filled, "UTF-8").replace("+", "%20"));
    }

    @Test
    public void formNotesAreSavedFilledBackAndPrinted() throws Exception {
        // The served sample title's form topic f1; its hidden id names the library page it prints into.
        File title = DevicePart.unpackSampleTitle("lonestar.sample");
        File form = new File(title, "content/forms/intake.html");
        topicUrl = "file://" + form;
        filled = read(form).replace("id=\"note1\">", "id=\"note1\" value=\"Chest pain\">");
        DevicePart.freshProcess();
        DevicePart.registerTitleService();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        submit(openTopic(), "savenotes");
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
        submit(page, "generatetopdf");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(read(new File(context.getFilesDir(), "Notes/newFile.html")).contains("Chest pain"));
        // The merged page is printed once it has loaded.
        assertTrue(DevicePart.Printing.jobs.isEmpty());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(Arrays.asList(context.getString(R.string.app_name) + "_Print"), DevicePart.Printing.jobs);

        // A form in a folder whose name has a space is filled back too.
        File spaced = new File(title, "content/intake forms/intake.html");
        spaced.getParentFile().mkdirs();
        Files.copy(form.toPath(), spaced.toPath());
        topicUrl = "file://" + spaced;
        assertTrue(shadowOf(openTopic()).getLastLoadedUrl().endsWith("/content/output/tempHTML.html"));
    }
}
