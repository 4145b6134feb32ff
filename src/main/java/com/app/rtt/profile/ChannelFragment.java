package com.app.rtt.profile;

import androidx.fragment.app.Fragment;

/**
 * The Channel page of the profile.
 */
public class ChannelFragment extends Fragment {
}
