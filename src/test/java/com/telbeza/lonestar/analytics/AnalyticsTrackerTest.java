package com.telbeza.lonestar.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MPDbAdapter;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.activities.HomeActivity;
import com.telbeza.lonestar.util.AppPrefs;

import java.lang.reflect.Field;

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

    /** The library's stored queue of one kind, waiting for its worker thread to write it. */
    private JSONArray queued(MPDbAdapter.Table table, String token, String content) throws Exception {
        for (int i = 0; i < 100; i++) {
            String[] data = MPDbAdapter.getInstance(context).generateDataString(table, token, true);
            if (data != null && data[1].contains(content)) {
                return new JSONArray(data[1]);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not queued: " + content);
    }

    @Test
    public void homeStartIdentifiesRegistersAndTracks() throws Exception {
        // A fresh process: the tracker's library instance belongs to this test's application.
        Field field = AnalyticsTracker.class.getDeclaredField("mixpanel");
        field.setAccessible(true);
        field.set(null, null);
        AppPrefs.setAccountLinked(true);
        AppPrefs.setCustomerId("1002");
        AppPrefs.setUsername("sam.lee@mail.example");
        DevicePart.connectTitleService();
        Robolectric.buildActivity(HomeActivity.class).setup();

        String token = context.getString(R.string.mixpanel_live_token);
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, token);
        JSONObject superProperties = mixpanel.getSuperProperties();
        assertEquals("1002", superProperties.getString("customerID"));
        assertEquals("sam.lee@mail.example", superProperties.getString("email"));
        assertEquals(context.getString(R.string.product_key_name), superProperties.getString("productKey"));
        assertEquals("1002", mixpanel.getPeople().getDistinctId());
        assertTrue(AppPrefs.getMixpanelAliasSet());

        JSONArray events = queued(MPDbAdapter.Table.EVENTS, token, "Launched Application");
        JSONObject launched = events.getJSONObject(events.length() - 1);
        assertEquals("Launched Application", launched.getString("event"));
        assertEquals("1002", launched.getJSONObject("properties").getString("customerID"));
        String people = queued(MPDbAdapter.Table.PEOPLE, token, "productKey").toString();
        assertTrue(people, people.contains("\"$union\":{\"productKey\":[\"" + context.getString(R.string.product_key_name) + "\"]}"));
        assertTrue(people, people.contains("\"appVersionAndroid\""));
    }
}
