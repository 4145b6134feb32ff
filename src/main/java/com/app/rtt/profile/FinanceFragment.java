package com.app.rtt.profile;

import androidx.fragment.app.Fragment;

/**
 * The Organization page of the profile.
 */
public class FinanceFragment extends Fragment {
}
