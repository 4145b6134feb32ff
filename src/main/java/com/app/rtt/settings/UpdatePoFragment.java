/*
 * Preference screen for application updates, inflated from R.xml.update_po. It keeps an
 * update_activity flag in default shared preferences: true while the screen is created or resumed,
 * false once it pauses, all written through one shared editor. Clicking the check preference
 * starts a CheckVersionThread with the installed version code and the settings read at click time.
 * Another preference opens the versions list, and the preference icons are tinted green.
 */
package com.app.rtt.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.lgt.updater.CheckVersionThread;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class UpdatePoFragment extends PreferenceFragmentCompat {
    @NonNull
    private final String Tag = getClass().getName();

    private SharedPreferences preferences;
    /**
     * One editor reused by onCreatePreferences, onResume and onPause; each apply writes
     * asynchronously.
     */
    private SharedPreferences.Editor editor;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        editor = preferences.edit();
        setPreferencesFromResource(R.xml.update_po, rootKey);
        editor.putBoolean("update_activity", true);
        editor.apply();

        Preference pref_check = findPreference("pref_check_update");
        if(pref_check != null){
            pref_check.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            pref_check.setOnPreferenceClickListener(preference -> {

                int currentVersionCode = CustomTools.get_version_code(requireContext());

                {
                    // Values are read on each click, so a changed folder or notification setting
                    // applies to the next check; isLightTheme is 1 in day mode and 0 in night
                    // mode.
                    String url = preferences.getString("pref_app_folder", "");
                    boolean is_notify = preferences.getBoolean("pref_update_notification", false);
                    int isLightTheme = !Commons.isNightMode(requireActivity()) ? 1 : 0;

                    CheckVersionThread thread = new CheckVersionThread(requireActivity(), currentVersionCode, 0, true, url, is_notify, isLightTheme);
                    thread.setParams("hmd");
                    thread.start();
                }
                return true;
            });
        }

        Preference version = findPreference("pref_changes_list");

        // A missing preference, or one with no icon, throws NullPointerException here. It is
        // logged, and the click listener is then never set.
        try {
            version.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            version.setOnPreferenceClickListener(preference -> {

                Intent i = new Intent(requireActivity(), Activity_VersionsList.class);
                startActivity(i);

                return true;
            });
        } catch (NullPointerException ex) {
            Logger.e(Tag, "", ex, false);
        }

        CheckBoxPreference update_notify = findPreference("pref_update_notification");
        if (update_notify != null) {
            update_notify.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        }

        CheckBoxPreference autoCheckUpdates = findPreference("pref_auto_check_updates");
        if(autoCheckUpdates != null)
            autoCheckUpdates.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(Tag, "resume", false);
        // Set back to true on every resume, because onPause sets it to false.
        editor.putBoolean("update_activity", true);
        editor.apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(Tag, "pause", false);
        editor.putBoolean("update_activity", false);
        editor.apply();
    }
}
