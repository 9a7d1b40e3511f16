/*
 * Starts the home screen with a linked account, then reads back what the Mixpanel library holds.
 * Super properties and the people distinct id come straight from the library instance. Queued
 * event and people messages are read from the library's own SQLite database. The queued helper
 * polls that database because the library writes its queue on a worker thread and not during the
 * activity start.
 */
package com.telbeza.lonestar.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.activities.HomeActivity;
import com.telbeza.lonestar.util.AppPrefs;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the home start hands to the real Mixpanel library, read back through the library. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The library's message queue ("events" or "people" in its database), once its worker wrote it. */
    private JSONArray queued(String table, String content) throws Exception {
        // Polls up to 100 times with 100 ms sleeps (about 10 s) before failing. Each pass rereads
        // the whole table into a new array, so rows are never counted twice.
        for (int i = 0; i < 100; i++) {
            JSONArray rows = new JSONArray();
            File file = context.getDatabasePath("mixpanel");
            // Until the worker first writes, the database file may be absent; that pass yields an
            // empty array and just waits.
            if (file.exists()) {
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                     Cursor cursor = db.rawQuery("SELECT data FROM " + table, null)) {
                    while (cursor.moveToNext()) {
                        rows.put(new JSONObject(cursor.getString(0)));
                    }
                }
            }
            // This is a plain substring test over the serialized rows, so content can be an event
            // name or a property key.
            if (rows.toString().contains(content)) {
                return rows;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not queued: " + content);
    }

    @Test
    public void homeStartIdentifiesRegistersAndTracks() throws Exception {
        DevicePart.freshProcess();
        AppPrefs.setAccountLinked(true);
        AppPrefs.setCustomerId("1002");
        AppPrefs.setUsername("sam.lee@mail.example");
        DevicePart.registerTitleService();
        // setup drives the activity through create, start and resume, so the home start's
        // analytics calls have run before the assertions.
        Robolectric.buildActivity(HomeActivity.class).setup();

        String token = context.getString(R.string.mixpanel_live_token);
        // getInstance with the same context and token returns the instance the app used, so its
        // state reflects what the home start set.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, token);
        JSONObject superProperties = mixpanel.getSuperProperties();
        assertEquals("1002", superProperties.getString("customerID"));
        assertEquals("sam.lee@mail.example", superProperties.getString("email"));
        assertEquals(context.getString(R.string.product_key_name), superProperties.getString("productKey"));
        assertEquals("1002", mixpanel.getPeople().getDistinctId());
        assertTrue(AppPrefs.getMixpanelAliasSet());

        JSONArray events = queued("events", "Launched Application");
        JSONObject launched = null;
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("event").equals("Launched Application")) {
                launched = events.getJSONObject(i);
            }
        }
        assertEquals("1002", launched.getJSONObject("properties").getString("customerID"));
        String people = queued("people", "productKey").toString();
        // The row text is the assertion message, so a failure shows exactly what was queued.
        assertTrue(people, people.contains("\"$union\":{\"productKey\":[\"" + context.getString(R.string.product_key_name) + "\"]}"));
        assertTrue(people, people.contains("\"appVersionAndroid\""));
    }
}
