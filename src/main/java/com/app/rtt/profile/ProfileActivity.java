/*
 * Shows the account profile screen: a header with the stored login and a sign-in button above a
 * tabbed ViewPager of profile pages, or a no-login message when no login is stored. The sign-in
 * button opens the login form for result with request code 10004 and remembers the login at that
 * moment. onActivityResult compares that login with the one now in default shared preferences. It
 * then refreshes the header, the pager visibility and, when needed, the adapter, clears the
 * country cache keys, and either reloads data through ProfileViewModel or closes the screen after
 * a warning. Touches and the back key go first to an attached FriendManageFragment.
 */
package com.app.rtt.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    @NonNull
    private final String Tag = ProfileActivity.class.getSimpleName();

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ProfilePagerAdapter adapter;
    /**
     * Base page count. getCount returns it when isHosting is false and one less when it is true,
     * e.g. 4 - 1 = 3 pages once onCreate sets isHosting.
     */
    private final int COUNT_PAGER_FRAGMENT = 4;
    private ProfileViewModel viewModel;
    private TextView loginName;
    private Button loginButton;
    private TextView noLoginText;
    /**
     * Chooses the page set. Each new ProfilePagerAdapter keeps its own copy, so a later change
     * takes effect only when a new adapter is built, as in onActivityResult.
     */
    private boolean isHosting = false;
    /**
     * Login read when the sign-in button is pressed. onActivityResult compares it with the login
     * stored afterwards to detect a change.
     */
    private String oldUsername = "";

    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(@NonNull Context newBase) {
        // The locale-adjusted context must reach super before any resources load;
        // SplitCompat.installActivity then lets this activity reach resources from on-demand
        // feature modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(com.lgt.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        CollapsingToolbarLayout toolBarLayout = findViewById(R.id.toolbar_layout);
        toolBarLayout.setTitle(getTitle());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        loginName = findViewById(R.id.login_text);
        loginButton = findViewById(R.id.login_button);
        noLoginText = findViewById(R.id.no_login);

        // Set before the adapter is built so the adapter gets the hosting page set.
        isHosting = true;
        adapter = new ProfilePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, isHosting);
        // A limit of 6 exceeds every page count the adapter reports, so ViewPager keeps all pages
        // created, while BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the current one.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Falls back to "-" only when the key is absent; a stored empty login is shown as empty
        // text.
        loginName.setText(preferences.getString("pref_lgt_login", "-"));

        loginButton.setOnClickListener(v -> {
            // A reg_state of 2 sets reg_not_confirm to true. Any other value sets it to false,
            // including the default -1 when the key is absent.
            int state = preferences.getInt("reg_state", -1);
            Intent i = Commons.get_login_form_params(getApplicationContext());
            if (state == 2) {
                i.putExtra("reg_not_confirm", true);
            } else {
                i.putExtra("reg_not_confirm", false);
            }

            i.putExtra("start_from_settings", true);
            String hosting_caption = getString(R.string.login_form_caption_host);
            i.putExtra("reg_hosting", true);
            i.putExtra("login_caption", hosting_caption);

            // Snapshot taken before the form opens, so onActivityResult can tell whether the form
            // changed the stored login.
            oldUsername = preferences.getString("pref_lgt_login", "");

            startActivityForResult(i, 10004);
        });

        // Result code 10004 is set up front, so the caller receives it whenever this screen
        // finishes, unless it is set again later.
        setResult(10004);

        // An empty login hides the pager with INVISIBLE, which keeps its layout space, and shows
        // the no-login text instead.
        if (preferences.getString("pref_lgt_login", "").equals("")) {
            viewPager.setVisibility(View.INVISIBLE);
            noLoginText.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            noLoginText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first so touches reach views normally. The true returned below reports every
        // event as consumed, whatever super returned.
        super.dispatchTouchEvent(ev);
        // Only ACTION_DOWN triggers the call, and only the first FriendManageFragment in the
        // fragment manager's list gets it. The boolean that fragment's onBackPressed returns is
        // ignored here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Нажатие на экран, сообщаем об этом фрагменту
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            FriendManageFragment fragment = null;

            for (Fragment f : fragments) {
                if (f instanceof FriendManageFragment) {
                    fragment = (FriendManageFragment) f;
                    break;
                }
            }

            if (fragment != null) {
                fragment.onBackPressed();
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the first attached FriendManageFragment. The default back handling
        // runs only when there is no such fragment or its onBackPressed returns false.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        FriendManageFragment fragment = null;

        for (Fragment f : fragments) {
            if (f instanceof FriendManageFragment) {
                fragment = (FriendManageFragment) f;
                break;
            }
        }

        if (fragment != null) {
            if (!fragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Результат после ввода логина, в настройках
        if (requestCode == 10004) {
            // Runs for request 10004 whatever resultCode is, so closing the form without changes
            // still clears the cache and reloads data.
            String username = preferences.getString("pref_lgt_login", "");

            // Compared case-insensitively: a change from "User" to "user" counts as no change and
            // leaves the header as it is.
            if (!oldUsername.equalsIgnoreCase(username)) {
                // При необходимости меняем адаптер
                if (!isHosting) {
                    // The adapter is rebuilt only when isHosting is false, because
                    // ProfilePagerAdapter reads the flag only when it is constructed.
                    Logger.v(Tag, "Recreate ViewPager adapter. Change hosting settings.", false);
                    isHosting = true;
                    adapter = new ProfilePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, isHosting);
                    viewPager.setAdapter(adapter);
                }

                // A non-empty login shows the account button and the pager. An empty one resets
                // the header to "-" and shows the sign-in button and the no-login text.
                if (username.length() != 0) {
                    loginName.setText(preferences.getString("pref_lgt_login", "-"));
                    loginButton.setText(R.string.account_button);

                    viewPager.setVisibility(View.VISIBLE);
                    noLoginText.setVisibility(View.GONE);
                } else {
                    loginName.setText("-");
                    loginButton.setText(R.string.sign_button);

                    viewPager.setVisibility(View.INVISIBLE);
                    noLoginText.setVisibility(View.VISIBLE);
                }
            }

            // Both keys are cleared on every return from the form, whether or not the login
            // changed; each commit writes synchronously.
            preferences.edit().putLong("country_cache_time", 0).commit();
            preferences.edit().putString("country_request_list", "").commit();

            // A login containing "*" gets a dialog that cannot be cancelled, and its only button
            // finishes the activity. Any other login, empty included, sets progress to true and
            // asks the view model to reload all data.
            if (!username.contains("*")) {
                if (viewModel != null) {
                    viewModel.getProgress().setValue(true);
                    viewModel.reloadAllData();
                }
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(com.lgt.updater.R.string.warning_title)
                        .setIcon(com.lgt.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.option_not_available2)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close, (dialog, which) -> {
                            finish();
                        })
                        .show();
            }
        }
    }

    /**
     * Адаптер страниц
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {
        /**
         * Copy of the flag taken at construction. Pages and titles depend on it, so a different
         * value needs a new adapter.
         */
        private final boolean isHosting;

        public ProfilePagerAdapter(FragmentManager mgr, int behavior, boolean isHosting) {
            super(mgr, behavior);
            this.isHosting = isHosting;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 4 return this plain Fragment.
            Fragment fragment = new Fragment();

            if (position == 0) {
                fragment = new MainProfileFragment();
            } else if (position == 1) {
                fragment = new SecurityFragment();
            } else if (position == 2) {
                fragment = new ChannelFragment();
            } else if (position == 3) {
                // Position 3 is FriendManageFragment without hosting and FinanceFragment with it.
                // Position 4 is FinanceFragment without hosting and an empty Fragment with it.
                if (!isHosting) {
                    fragment = new FriendManageFragment();
                } else {
                    fragment = new FinanceFragment();
                }
            } else if (position == 4) {
                if (!isHosting) {
                    fragment = new FinanceFragment();
                } else {
                    fragment = new Fragment();
                }
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";

            // Titles follow the same position mapping as getItem; any position not listed gets an
            // empty title.
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.profile_total);
                    break;
                case 1:
                    title = getResources().getString(R.string.profile_security);
                    break;
                case 2:
                    title = getResources().getString(R.string.profile_channel);
                    break;
                case 3:
                    if (!isHosting) {
                        title = getResources().getString(R.string.profile_friends);
                    } else {
                        title = getResources().getString(R.string.profile_org);
                    }
                    break;
                case 4:
                    if (!isHosting) {
                        title = getResources().getString(R.string.profile_org);
                    } else {
                        title = getResources().getString(R.string.profile_referal);
                    }
                    break;
                case 5:
                    title = getResources().getString(R.string.profile_referal);
                    break;
                default:
                    break;
            }

            return title;
        }

        @Override
        public int getCount() {
            // Example: without hosting there are 4 pages at positions 0 to 3. With hosting there
            // are 3 pages at 0 to 2, so only the main, security and channel pages can be reached.
            if (!isHosting) {
                return COUNT_PAGER_FRAGMENT;
            }

            return COUNT_PAGER_FRAGMENT - 1;
        }
    }
}
