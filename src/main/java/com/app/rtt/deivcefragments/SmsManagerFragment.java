/*
 * Shows the usernames of the devices whose hide code is in the activity's selected trackers. They
 * appear in device-list order, not selection order. Each call to updateFragmentData builds a new
 * adapter from the activity's current state, so it can be rerun whenever the selection changes.
 */
package com.app.rtt.deivcefragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.Commons;

import java.util.ArrayList;

/**
 * The SMS page: the trackers selected for commands.
 */
public class SmsManagerFragment extends ListFragment {

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateFragmentData();
    }

    public void updateFragmentData() {
        DeviceActivity activity = (DeviceActivity) requireActivity();
        ArrayList<String> names = new ArrayList<>();
        for (Commons.DeviceInfo device : activity.getDeviceInfo()) {
            // This is a linear contains on the selection for each device. A code that is selected
            // but matches no device is never shown.
            if (activity.getSelectedTrackers().contains(device.GetHideCode())) {
                names.add(device.GetUsername());
            }
        }

        setListAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
    }
}
