/*
 * Holds a progress flag that starts false and the login stored under "pref_lgt_login". The login
 * is read in the constructor, so observers get a value at once. reloadAllData never sets progress
 * to true, so a caller sets getProgress() to true before calling it and lets the reload clear it.
 */
package com.app.rtt.profile;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

/**
 * Profile data shared by ProfileActivity and its pages.
 */
public class ProfileViewModel extends AndroidViewModel {

    private final MutableLiveData<Boolean> progress = new MutableLiveData<>(false);
    private final MutableLiveData<String> login = new MutableLiveData<>();

    public ProfileViewModel(@NonNull Application application) {
        super(application);
        // setValue is used here, so the constructor must run on the main thread.
        login.setValue(PreferenceManager.getDefaultSharedPreferences(application).getString("pref_lgt_login", ""));
    }

    /**
     * This returns the mutable form so callers can raise the flag themselves.
     */
    public MutableLiveData<Boolean> getProgress() {
        return progress;
    }

    public LiveData<String> getLogin() {
        return login;
    }

    /**
     * Reloads the stored account off the main thread, publishes it and then drops progress.
     */
    public void reloadAllData() {
        new Thread(() -> {
            // postValue is needed off the main thread. The login is posted before progress, so it
            // is delivered first.
            login.postValue(PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("pref_lgt_login", ""));
            progress.postValue(false);
        }).start();
    }
}
