/*
 * The locale helpers read "pref_lang" through getLocale and do nothing when it is empty. setLocale
 * returns a new context built from a copied configuration, while initLocale changes the activity's
 * resources in place. ParseDevices turns the stored JSON device list into DeviceInfo objects.
 * Their mutable checked flag is the state the device pages share and change.
 */
package com.app.rtt.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.app.rtt.login.LoginFormActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers of the app's screens.
 */
public class Commons {

    /**
     * Language stored by the app's settings; empty keeps the system's.
     */
    private static Locale getLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lang", "");
        // A language code such as "ru" becomes a Locale with that language; null tells the callers
        // to keep the system's.
        return lang.equals("") ? null : new Locale(lang);
    }

    public static class ContextUtils {
        public static Context setLocale(Context context) {
            Locale locale = getLocale(context);
            // With no stored language, the same context is returned untouched.
            if (locale == null) return context;

            // The configuration is copied first, so the original context's configuration is left
            // unchanged.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
    }

    public static void initLocale(Activity activity) {
        Locale locale = getLocale(activity);
        if (locale == null) return;

        Resources resources = activity.getResources();
        // Unlike setLocale, this changes the resources' own configuration, so only resources read
        // after this call use the new locale.
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static Intent get_login_form_params(Context context) {
        return new Intent(context, LoginFormActivity.class);
    }

    public static boolean isNightMode(Activity activity) {
        // Masking keeps only the night bits of uiMode; an undefined night mode counts as not
        // night.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The code under which a saved link's tracker stands in the device list and in "checked_items".
     */
    public static String getLinkCode(String code) {
        // For example, "x9" gives "link_x9", the hide code the device list uses for that link's
        // tracker.
        return "link_" + code;
    }

    /**
     * Reads the device list, a JSON array of objects with the fields of DeviceInfo. With markChecked,
     * a device is checked when its hide code is stored in "checked_items".
     */
    public static ArrayList<DeviceInfo> ParseDevices(Context context, String data, boolean markChecked) throws JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference holds hide codes joined by ";". A stored code that matches no device,
        // such as "zz", is never matched and is simply ignored. When the preference is unset, no
        // real hide code matches.
        List<String> checked = Arrays.asList(preferences.getString("checked_items", "").split(";"));
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        // Data that is not a JSON array, such as "{", throws JSONException to the caller before
        // any device is built.
        JSONArray array = new JSONArray(data);

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // "hide_code" and "username" are required and getString throws when either is missing.
            // "enable" and "visible" default to true, and "link" defaults to null.
            DeviceInfo device = new DeviceInfo(item.getString("hide_code"), item.getString("username"),
                    item.optBoolean("enable", true), item.optBoolean("visible", true), item.optString("link", null));
            // When markChecked is false, every device starts unchecked whatever the preference
            // holds.
            device.SetChecked(markChecked && checked.contains(device.GetHideCode()));
            devices.add(device);
        }

        return devices;
    }

    /**
     * One device entry. Every field is fixed at construction except checked.
     */
    public static class DeviceInfo {
        private final String hideCode;
        private final String username;
        private final boolean enable;
        private final boolean visible;
        private final String link;
        /**
         * ParseDevices sets this flag, and the device pages change it while the selection is
         * edited.
         */
        private boolean checked;

        public DeviceInfo(String hideCode, String username, boolean enable, boolean visible, String link) {
            this.hideCode = hideCode;
            this.username = username;
            this.enable = enable;
            this.visible = visible;
            this.link = link;
        }

        public String GetHideCode() {
            return hideCode;
        }

        public String GetUsername() {
            return username;
        }

        public boolean isEnable() {
            return enable;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * The code of the link that brought this device, or null.
         */
        public String getLink() {
            return link;
        }

        public boolean IsChecked() {
            return checked;
        }

        public void SetChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
