/*
 * Lists the host DeviceActivity's devices by username as a multiple-choice list and keeps the
 * activity's selection in step with taps. The activity's device list and selected-tracker list are
 * shared state that the other pages also read. A tap that unchecks a row drops its hide code. A
 * tap that checks a row adds the code only while the selection is under the activity's limit;
 * otherwise the check is undone. Every tap then updates the device's flag, the "checked_items"
 * preference and the SMS page.
 */
package com.app.rtt.deivcefragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.Commons;

import java.util.ArrayList;

/**
 * The My trackers page: the devices with their checked state. A check is taken while fewer than
 * the tracker limit are selected.
 */
public class MyTrackersFragment extends ListFragment {

    public static MyTrackersFragment newInstance(int position) {
        return new MyTrackersFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casting requires a DeviceActivity host. Row positions equal indexes in this list because
        // the names are added in the same order, and onListItemClick relies on that.
        ArrayList<Commons.DeviceInfo> devices = ((DeviceActivity) requireActivity()).getDeviceInfo();
        ArrayList<String> names = new ArrayList<>();
        for (Commons.DeviceInfo device : devices) {
            names.add(device.GetUsername());
        }

        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, names));
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Checks are restored only after the choice mode is set, because ListView ignores
        // setItemChecked in CHOICE_MODE_NONE.
        for (int i = 0; i < devices.size(); i++) {
            getListView().setItemChecked(i, devices.get(i).IsChecked());
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View v, int position, long id) {
        DeviceActivity activity = (DeviceActivity) requireActivity();
        Commons.DeviceInfo device = activity.getDeviceInfo().get(position);
        ArrayList<String> selected = activity.getSelectedTrackers();

        // ListView has already toggled the row when this runs, so the new state is read here. For
        // example, with limit 2 and a1 and b2 selected, tapping c3 checks it, but the size 2 is
        // not below 2, so the check is undone.
        if (!list.isItemChecked(position)) {
            selected.remove(device.GetHideCode());
        } else if (selected.size() < activity.getTrackerLimit()) {
            selected.add(device.GetHideCode());
        } else {
            list.setItemChecked(position, false);
        }

        // The flag is read after a possible undo, so a refused row stays unchecked.
        device.SetChecked(list.isItemChecked(position));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("checked_items", DeviceActivity.getSelected(selected)).apply();
        activity.updateSmsFragment();
    }
}
