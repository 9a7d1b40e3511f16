/*
 * Robolectric tests of the reader activity's binding to the title service, each starting it on an
 * empty HierarchicalList. The first test fires the disconnect callback on every bound connection
 * and checks that the reader then has no product. The second test compares the application's count
 * of bound connections before the reader starts, while it runs and after it is destroyed.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.repository.models.HierarchicalList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The reader keeps running when the title service goes away. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDisconnectTest {

    @Test
    public void readerReportsNoServiceAfterADisconnect() {
        DevicePart.connectTitleService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplitscreenActivity.class)
                .putExtra("HIERARCHICAL_LIST", new HierarchicalList());
        SplitscreenActivity reader = Robolectric.buildActivity(SplitscreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Every bound connection gets the disconnect callback, so the title service's connection
        // is included whichever one it is.
        for (ServiceConnection connection : shadowOf(reader.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        assertNull(reader.getProduct());
    }

    @Test
    public void readerReleasesTheServiceWhenItCloses() {
        DevicePart.connectTitleService();
        // The count is taken as a baseline, since connections made before the reader starts are
        // already counted.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplitscreenActivity.class)
                .putExtra("HIERARCHICAL_LIST", new HierarchicalList());
        ActivityController<SplitscreenActivity> reader = Robolectric.buildActivity(SplitscreenActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting the reader adds exactly one bound connection.
        assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        reader.pause().stop().destroy();
        // Destroying the reader unbinds it, bringing the count back to the baseline.
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
