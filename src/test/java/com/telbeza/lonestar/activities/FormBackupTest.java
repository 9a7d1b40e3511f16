/*
 * Exercises the backup and restore of form notes from the home screen's drawer, with the mcc999
 * qualifier making the backup item appear. Each test sets up the notes file and the sign-in
 * preferences, starts home with cleared singletons, and uses settle after each action so the
 * services the action starts run and their results reach the screen. A signed-out backup asks to
 * sign in; a signed-in backup is posted, and linking the same account later offers it back and
 * restores the file; an account with no backup is offered nothing.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.util.AppPrefs;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The interactive-form jobs of the home screen; qualifier mcc999 turns R.bool.InteractiveForm on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class FormBackupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The notes file that a backup sends and a restore writes back.
     */
    private final File notes = new File(context.getFilesDir(), "Notes/latest_common.json");
    private HomeActivity home;

    private void startHome() throws Exception {
        DevicePart.freshProcess();
        DevicePart.registerTitleService();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
    }

    /**
     * The first idle lets the screen start its services, runServices runs them, and the second
     * idle shows their toasts and dialogs.
     */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        DevicePart.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapBackup() throws Exception {
        NavigationView drawer = home.findViewById(R.id.settings_drawer_layout);
        // The item is visible only when the interactive-form flag is on, which the qualifier
        // arranges.
        assertTrue(drawer.getMenu().findItem(R.id.action_backup).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.action_backup, 0);
        settle();
    }

    /** The shown dialog with the given message, or null. */
    private AlertDialog dialog(int message) {
        // Every dialog shown so far is searched, so an older dialog can still be found by its
        // message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null && text.getText().toString().equals(context.getString(message))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Signs in by setting the preferences directly, without going through the sign-in screen or
     * the server.
     */
    private static void signIn(String customerId) {
        AppPrefs.setAccountLinked(true);
        AppPrefs.setCustomerId(customerId);
    }

    /** The sign-in screen returns a linked account, as LoginActivity does. */
    private void linkAccount(String customerId) throws Exception {
        home.openAccountLink(false);
        // Peeked, not taken, so the started intent stays queued; it is reused as the request when
        // the result is handed back.
        Intent login = shadowOf(home).peekNextStartedActivity();
        signIn(customerId);
        shadowOf(home).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("account_link_action", "link"));
        settle();
    }

    @Test
    public void signedOutBackupAsksToSignIn() throws Exception {
        startHome();
        tapBackup();
        AlertDialog dialog = dialog(R.string.msg_sign_in_to_backup);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupIsPostedThenOfferedAndRestored() throws Exception {
        notes.getParentFile().mkdirs();
        // One subtopic named "a", which the restore must bring back.
        Files.write(notes.toPath(), "{\"subTopics\":[{\"subTopicName\":\"a\"}]}".getBytes());
        signIn("1002");
        startHome();
        tapBackup();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.msg_backup_started)));
        assertTrue(ShadowToast.showedToast(context.getString(R.string.backup_success_msg)));

        // Deleting the local notes means the file read after the restore can only come from the
        // backup.
        notes.delete();
        linkAccount("1002");
        AlertDialog dialog = dialog(R.string.backup_available_msg);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Yes: the second label
        settle();
        assertEquals(context.getString(R.string.restore_success_msg), ShadowToast.getTextOfLatestToast());
        JSONObject restored = new JSONObject(new String(Files.readAllBytes(notes.toPath())));
        // The restored notes also carry the customer id they were backed up for.
        assertEquals("1002", restored.getString("customer_id"));
        assertEquals("a", restored.getJSONArray("subTopics").getJSONObject(0).getString("subTopicName"));
    }

    @Test
    public void userWithoutBackupIsOfferedNone() throws Exception {
        startHome();
        linkAccount("1003");
        // Customer 1003 has no backup, so no offer dialog is shown after linking.
        assertNull(dialog(R.string.backup_available_msg));
    }
}
