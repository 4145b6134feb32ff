/*
 * Reads "tarif_pin_code" once, in the constructor. An existing instance does not see later changes
 * to the preference.
 */
package com.app.rtt.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Parameters of the account's tariff, as stored in the preferences.
 */
public class TarifParams {

    private final int pinCode;

    public TarifParams(Context context) {
        // A missing key yields 0.
        pinCode = PreferenceManager.getDefaultSharedPreferences(context).getInt("tarif_pin_code", 0);
    }

    /**
     * The tariff's pin code, 0 when none is stored.
     */
    public int getPinCode() {
        return pinCode;
    }
}
