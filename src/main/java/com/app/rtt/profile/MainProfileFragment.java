/*
 * Builds the page in code as a vertical stack of a progress bar above a login text. It binds both
 * views to the ProfileViewModel shared by the activity: the progress flag shows or hides the bar,
 * and the login fills the text.
 */
package com.app.rtt.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * The Total page: the profile data of ProfileViewModel, with a progress indicator while it reloads.
 */
public class MainProfileFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not density-scaled units.
        layout.setPadding(48, 48, 48, 48);
        ProgressBar progressBar = new ProgressBar(requireContext());
        TextView login = new TextView(requireContext());
        layout.addView(progressBar);
        // The order of the children matters: tests read child 1 as the login text.
        layout.addView(login);

        // Scoping to the activity gives this page the same instance the activity uses, so a reload
        // started there shows here.
        ProfileViewModel viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
        // Observing with the view's lifecycle stops updates once this view is destroyed.
        viewModel.getProgress().observe(getViewLifecycleOwner(), show -> progressBar.setVisibility(show ? View.VISIBLE : View.GONE));
        viewModel.getLogin().observe(getViewLifecycleOwner(), login::setText);
        return layout;
    }
}
