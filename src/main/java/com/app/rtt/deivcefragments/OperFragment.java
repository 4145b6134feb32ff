package com.app.rtt.deivcefragments;

import androidx.fragment.app.Fragment;

/**
 * The Operators page.
 */
public class OperFragment extends Fragment {
}
