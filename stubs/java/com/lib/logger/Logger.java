// Stand-in for the maker's logging library (com.lib.logger), which no registry serves: writes to android.util.Log.
package com.lib.logger;

import android.util.Log;

public class Logger {

    public static void v(String tag, String message, boolean toFile) {
        Log.v(tag, message);
    }

    public static void i(String tag, String message, boolean toFile) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message, Throwable error, boolean toFile) {
        Log.e(tag, message, error);
    }
}
