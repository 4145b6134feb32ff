/*
 * Robolectric tests of ProfileActivity that drive the real login form. Each test opens the screen,
 * clicks the login button and captures the intent started for a result. It then builds
 * LoginFormActivity from that intent, types into its field, presses its button and feeds the
 * form's result code back. The tests cover the state with no login, the form's extras and its
 * refusal of an empty login, a new login that shows the pages, clears the country cache and
 * reloads the profile, a login changed only in case, a login holding '*' that brings up a dialog
 * which closes the screen, and the stored language.
 */
package com.app.rtt.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.login.LoginFormActivity;
import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Robolectric keeps lifecycle's static factory, and with it an earlier test's Application.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private ProfileActivity open() {
        // setup() drives the activity through create, start and resume, so its views and observers
        // exist on return.
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the login button and returns the form's intent. */
    private Intent signIn(ProfileActivity activity) {
        activity.findViewById(R.id.login_button).performClick();
        // The form must be started for a result with this request code, and receiveResult later
        // matches the result on this intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10004, started.requestCode);
        return started.intent;
    }

    /** Opens the form, submits the login and returns the form, with its caption, field and button. */
    private LoginFormActivity submit(Intent form, String login) {
        LoginFormActivity activity = Robolectric.buildActivity(LoginFormActivity.class, form).setup().get();
        // The form's content holds one ViewGroup whose children 0, 1 and 2 are the caption, the
        // login field and the submit button. These helpers depend on that order.
        ViewGroup views = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) views.getChildAt(1)).setText(login);
        views.getChildAt(2).performClick();
        return activity;
    }

    private void returnFromForm(ProfileActivity activity, String login) {
        Intent form = signIn(activity);
        LoginFormActivity loginForm = submit(form, login);
        // The form finishes only on an accepted login; an empty one keeps it open.
        assertTrue(loginForm.isFinishing());
        // The result carries no data intent, so the profile screen cannot take the login from the
        // result itself.
        shadowOf(activity).receiveResult(form, shadowOf(loginForm).getResultCode(), null);
    }

    @Test
    public void openWithoutLoginHidesPagesAndClosesWithResult() {
        ProfileActivity activity = open();
        // "-" stands in the header while no login is stored.
        assertEquals("-", text(activity, R.id.login_text));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_login).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Channel", tabs.getTabAt(2).getText().toString());

        // Back with no login finishes the screen with this result code.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(10004, shadowOf(activity).getResultCode());
    }

    @Test
    public void loginFormGetsExtrasAndRefusesEmptyLogin() {
        Intent form = signIn(open());
        // The default of true means a false read proves the extra was set to false.
        assertFalse(form.getBooleanExtra("reg_not_confirm", true));
        // Both defaults are false, so true proves both extras were set.
        assertTrue(form.getBooleanExtra("start_from_settings", false) && form.getBooleanExtra("reg_hosting", false));

        LoginFormActivity loginForm = submit(form, "");
        ViewGroup views = (ViewGroup) ((ViewGroup) loginForm.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(loginForm.getString(R.string.login_form_caption_host), ((TextView) views.getChildAt(0)).getText().toString());
        // The form refuses the empty login by setting an error on the field rather than finishing.
        assertNotNull(((EditText) views.getChildAt(1)).getError());
        assertFalse(loginForm.isFinishing());

        // commit is synchronous, so the activity opened next sees the new state.
        preferences.edit().putInt("reg_state", 2).commit();
        assertTrue(signIn(open()).getBooleanExtra("reg_not_confirm", false));
    }

    @Test
    public void newLoginShowsPagesAndReloadsProfile() throws InterruptedException {
        // The cache values are seeded away from their defaults so the reset is visible: 5 becomes
        // 0 and "x" becomes "".
        preferences.edit().putLong("country_cache_time", 5).putString("country_request_list", "x").commit();
        ProfileActivity activity = open();
        // Scoped to the activity, this is the same instance the activity and its pages use.
        ProfileViewModel viewModel = new ViewModelProvider(activity).get(ProfileViewModel.class);
        returnFromForm(activity, "alice");

        assertEquals("alice", text(activity, R.id.login_text));
        assertEquals(activity.getString(R.string.account_button), text(activity, R.id.login_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_login).getVisibility());
        assertEquals(0, preferences.getLong("country_cache_time", -1));
        assertEquals("", preferences.getString("country_request_list", null));
        // Progress is already true when the result has been handled; the reload thread posts false
        // later.
        assertTrue(viewModel.getProgress().getValue());

        // Polls for up to 100 × 20 ms, about two seconds. Sleeping lets the reload thread run, and
        // idling the main looper delivers its posted values; if progress never drops, the next
        // assertion fails.
        for (int i = 0; i < 100 && viewModel.getProgress().getValue(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(viewModel.getProgress().getValue());
        // The first fragment is taken as the Total page, whose child 1 is the login text.
        ViewGroup page = (ViewGroup) activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("alice", ((TextView) page.getChildAt(1)).getText().toString());
    }

    @Test
    public void loginChangedOnlyInCaseKeepsHeader() {
        // With a lowercase login stored, returning the same login in capitals keeps the stored
        // spelling in the header.
        preferences.edit().putString("pref_lgt_login", "alice").commit();
        ProfileActivity activity = open();
        returnFromForm(activity, "ALICE");
        assertEquals("alice", text(activity, R.id.login_text));
    }

    @Test
    public void starLoginShowsWarningThatClosesScreen() {
        ProfileActivity activity = open();
        returnFromForm(activity, "ali*ce");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be dismissed by back or an outside touch, so only its button closes
        // the screen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedLanguageIsApplied() {
        preferences.edit().putString("pref_lang", "ru").commit();
        // The stored "ru" must become the first locale of the activity's resources.
        assertEquals("ru", open().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
