// Stand-in for the maker's updater library (com.lgt.updater), which no registry serves. It reads the
// newest version code from the file "<params>.txt" in the update folder (a path or a URL) and tells
// the user in a dialog how it compares with the current one.
package com.lgt.updater;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CheckVersionThread extends Thread {

    private final Activity activity;
    private final int currentVersion;
    private final String folder;
    private String params = "";

    public CheckVersionThread(Activity activity, int currentVersion, int mode, boolean manual, String folder, boolean notify, int isLightTheme) {
        this.activity = activity;
        this.currentVersion = currentVersion;
        this.folder = folder;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public void run() {
        String message;
        try {
            // An empty setting gives no base URL, so reading fails.
            String base = folder.isEmpty() ? "" : folder.contains(":") ? folder : new File(folder).toURI().toString();
            try (InputStream in = new URL(new URL(base.endsWith("/") ? base : base + "/"), params + ".txt").openStream()) {
                int newest = Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                message = newest > currentVersion ? "A new version is available: " + newest : "The app is up to date";
            }
        } catch (Exception e) {
            message = "The update folder can't be read";
        }

        String text = message;
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show());
    }
}
