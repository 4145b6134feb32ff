/*
 * Shows the versions_list string array in a ListView built in code, with one row per entry in the
 * array's own order.
 */
package com.app.rtt.settings;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.rtt.viewer.R;

/**
 * The app's version history, newest first.
 */
public class Activity_VersionsList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // The adapter holds the array itself; there is no layout file or item view of our own.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.versions_list)));
        setContentView(list);
    }
}
