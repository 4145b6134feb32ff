package com.app.rtt.profile;

import androidx.fragment.app.Fragment;

/**
 * The Security page of the profile.
 */
public class SecurityFragment extends Fragment {
}
