/*
 * A profile page with no views of its own, whose back hook declines every press.
 */
package com.app.rtt.profile;

import androidx.fragment.app.Fragment;

/**
 * The Friends page of the profile.
 */
public class FriendManageFragment extends Fragment {

    /**
     * Tells whether the page handled back; it holds nothing to close, so the activity handles it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
