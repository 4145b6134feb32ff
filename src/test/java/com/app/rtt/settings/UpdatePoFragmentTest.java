/*
 * Robolectric tests of UpdatePoFragment hosted in Activity_UpdatePo. They check that its
 * preferences are tinted and shown, that "update_activity" is true while resumed and false after a
 * pause, the dialog that "check for updates" brings up for a newer, an equal or an unreadable
 * folder, and that the changes list opens Activity_VersionsList. check() sets "pref_app_folder",
 * clicks, then waits for a new dialog and returns its message.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatePoFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SharedPreferences preferences;
    private ActivityController<Activity_UpdatePo> controller;
    private UpdatePoFragment fragment;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Activity_UpdatePo.class).setup();
        // Activity_UpdatePo puts the fragment in android.R.id.content, so it is found by that id.
        fragment = (UpdatePoFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks "check for updates" with the given update folder and returns the message of the dialog that follows. */
    private String check(String appFolder) throws InterruptedException {
        preferences.edit().putString("pref_app_folder", appFolder).commit();
        // The previous dialog is remembered so the wait can see that a new one appeared, even when
        // its message is the same.
        Dialog before = ShadowDialog.getLatestDialog();
        fragment.findPreference("pref_check_update").performClick();
        // Waits for up to 200 × 10 ms, about two seconds, idling the main looper so results posted
        // from other threads get shown. If no new dialog appears, the old one is read.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsTintedPreferencesWhileActive() {
        for (String key : new String[] {"pref_check_update", "pref_changes_list", "pref_update_notification", "pref_auto_check_updates"}) {
            Preference preference = fragment.findPreference(key);
            // A non-null color filter on the icon proves it was tinted.
            assertNotNull(key, preference.getIcon().getColorFilter());
            assertTrue(preference.isShown());
        }
        assertTrue(preferences.getBoolean("update_activity", false));
        controller.pause();
        // Pausing the activity must clear the flag again.
        assertFalse(preferences.getBoolean("update_activity", true));
    }

    @Test
    public void checkTellsNewerCurrentOrUnreadable() throws Exception {
        // A file holding 101 with a trailing newline is reported as newer, so the newline is
        // tolerated.
        Files.writeString(new File(folder.getRoot(), "hmd.txt").toPath(), "101\n");
        assertEquals("A new version is available: 101", check(folder.getRoot().getPath()));
        Files.writeString(new File(folder.getRoot(), "hmd.txt").toPath(), "100");
        // 100 is reported as current, and the folder may be given as a file URI as well as a plain
        // path.
        assertEquals("The app is up to date", check(folder.getRoot().toURI().toString()));
        // An empty path and a missing folder both yield the unreadable message.
        assertEquals("The update folder can't be read", check(""));
        assertEquals("The update folder can't be read", check(new File(folder.getRoot(), "missing").getPath()));
    }

    @Test
    public void changesListOpensVersionHistory() {
        fragment.findPreference("pref_changes_list").performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Activity_VersionsList.class.getName(), started.getComponent().getClassName());

        Activity_VersionsList versions = Robolectric.buildActivity(Activity_VersionsList.class, started).setup().get();
        // Activity_VersionsList sets the list itself as its content, so it is the content's first
        // child.
        ListView list = (ListView) ((android.view.ViewGroup) versions.findViewById(android.R.id.content)).getChildAt(0);
        // versions_list is expected to hold two entries, the first beginning with "1.0.0".
        assertEquals(2, list.getCount());
        assertTrue(list.getItemAtPosition(0).toString().startsWith("1.0.0"));
    }
}
