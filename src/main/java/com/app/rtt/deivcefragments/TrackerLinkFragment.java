/*
 * Reads the "ext_links" preference as a JSON array of Link objects through Gson and lists their
 * codes in stored order. Each call to updateLinks builds a new adapter, so rerunning it after the
 * preference changes shows the new links.
 */
package com.app.rtt.deivcefragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The Links page: the saved links ("ext_links").
 */
public class TrackerLinkFragment extends ListFragment {

    /**
     * A tracker added by its link code; shown while it is followed.
     */
    public static class Link {
        /**
         * Gson fills this field from the JSON key "code"; there is no setter.
         */
        private String code;
        /**
         * Gson fills this field from the JSON key "shown".
         */
        private boolean shown;

        public String getCode() {
            return code;
        }

        public boolean isShown() {
            return shown;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }
    }

    public static TrackerLinkFragment newInstance(String code, int position) {
        return new TrackerLinkFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateLinks();
    }

    public void updateLinks() {
        String saved_links = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("ext_links", "");
        ArrayList<String> codes = new ArrayList<>();
        // When the preference is unset its default is returned, parsing is skipped and the list is
        // empty.
        if (saved_links.length() != 0) {
            for (Link link : new Gson().fromJson(saved_links, Link[].class)) {
                codes.add(link.getCode());
            }
        }

        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, codes));
    }
}
