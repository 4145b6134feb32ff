/*
 * Hosts the device settings tabs and keeps the set of selected trackers, stored in default shared
 * preferences as codes joined by semicolons under checked_items. onCreate loads those codes,
 * parses the device list, reads the selection limit and settles the page count. It then calls
 * setDeviceEnable, which prunes and fills the selection against the devices and the saved tracker
 * links and writes the result back. Only after that is DevicePagerAdapter built. Page fragments
 * reach this shared state through the public getters, and the update methods refresh a page
 * fragment the adapter has already created.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.deivcefragments.MyTrackersFragment;
import com.app.rtt.deivcefragments.OperFragment;
import com.app.rtt.deivcefragments.SmsManagerFragment;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;

public class DeviceActivity extends AppCompatActivity {

    private ArrayList<Commons.DeviceInfo> deviceInfo;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private DevicePagerAdapter pagerAdapter;
    /**
     * Not final: onCreate lowers it before the adapter exists, and getCount reads it each time it
     * is called.
     */
    private int COUNT_PAGER_FRAGMENT = 5;
    /**
     * Maximum number of selected trackers. onCreate replaces it with the select_limit preference,
     * which also defaults to 4.
     */
    private int trackerLimit = 4;
    private SharedPreferences preferences;
    private ArrayList<String> selectedTrackers;
    private String lang = "";
    /**
     * Set from the nocheck intent extra. When true, setDeviceEnable skips trimming the links and
     * always takes the branch that drops invisible devices from the selection.
     */
    private boolean isNoCheck = false;
    /**
     * Set only for an assigncommand launch; getStringExtra gives null if that extra is missing.
     */
    private String code = "";

    @Override
    protected void attachBaseContext(@NonNull Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.devices_activity_layout);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        selectedTrackers = new ArrayList<>();

        String track_items = preferences.getString("checked_items", "");
        // Splits on ";" and skips repeats, so "a;b;a" gives [a, b], and String.split drops
        // trailing empty pieces, so "a;" gives [a]. An empty preference leaves the list empty.
        if (!track_items.equals("")) {
            String[] tmp = track_items.split(";");
            for (String string : tmp) {
                if (!selectedTrackers.contains(string)) {
                    selectedTrackers.add(string);
                }
            }
        }

        // The count starts at 5 and drops to 4 here, matching the four pages in getItem. A nonzero
        // pin code or a "*" login drops it to 3, removing the last page. The count must be settled
        // before the adapter is built, because the adapter sizes its array from it.
        COUNT_PAGER_FRAGMENT--;
        TarifParams tarifParams = new TarifParams(this);
        if (tarifParams.getPinCode() != 0 || (preferences.getString("pref_lgt_login", "")).contains("*")) {
            COUNT_PAGER_FRAGMENT--;
        }

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        toolbar = findViewById(com.lgt.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lgt.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                // nocheck is read only when present; otherwise isNoCheck stays false.
                if (getIntent().getExtras().containsKey("nocheck")) {
                    isNoCheck = getIntent().getExtras().getBoolean("nocheck");
                }
            }
        }

        try {
            // A JSONException is printed and leaves deviceInfo null. The next check replaces null
            // with an empty list, so later loops need no null checks.
            deviceInfo = Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (deviceInfo == null) {
            deviceInfo = new ArrayList<>();
        }

        trackerLimit = preferences.getInt("select_limit", 4);
        // Must run before the adapter is built, because it changes selectedTrackers and the
        // devices' checked state in place, and the pages read both through the getters.
        setDeviceEnable(this, preferences, selectedTrackers, deviceInfo, isNoCheck, trackerLimit);
        pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // Keeps pages within 3 of the current one alive, which covers every page when the count is
        // 3 or 4.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        // Runs only on a fresh start, so a recreated activity keeps the page ViewPager restored.
        // getCount() - 1 is 3 or 2, depending on the page count.
        if (savedInstanceState == null && getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("createcommand")) {
            // Открываем последнюю вкладку
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
        }

        if (savedInstanceState == null && getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("assigncommand")) {
            code = getIntent().getStringExtra("code");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the selection in place. First it drops codes that match no device and no saved link.
     * When only links are selected, it hides shown links beyond the limit. It then either unchecks
     * invisible devices or, if nothing but links was selected, checks enabled devices up to
     * trackerLimit. Finally it commits the links, the selection and a device_nocheck flag of true
     * to preferences synchronously.
     */
    public static void setDeviceEnable(Context context, SharedPreferences preferences, ArrayList<String> selectedTrackers, ArrayList<Commons.DeviceInfo> deviceInfo, boolean isNoCheck, int trackerLimit) {
        // Список добавленных трекеков
        ArrayList<TrackerLinkFragment.Link> links = new ArrayList<>();

        String saved_links = preferences.getString("ext_links", "");
        if (saved_links.length() != 0) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {
            }.getType();
            // Links come from the ext_links JSON array. The TypeToken makes Gson build
            // TrackerLinkFragment.Link objects rather than maps.
            links.addAll(gson.fromJson(saved_links, listType));
        }

        // Идем с конца, чтобы при удалении индексы не менялись
        for (int i = selectedTrackers.size() - 1; i >= 0; i--) {
            boolean needDelete = true;

            // Ищем в списке
            for (Commons.DeviceInfo device : deviceInfo) {
                // A code survives if it equals any device's hide code or the code
                // Commons.getLinkCode derives from any saved link.
                if (device.GetHideCode().equals(selectedTrackers.get(i))) {
                    needDelete = false;
                }
            }

            // Ищем в сохраненных линках
            for (TrackerLinkFragment.Link link : links) {
                if (Commons.getLinkCode(link.getCode()).equals(selectedTrackers.get(i))) {
                    needDelete = false;
                }
            }

            // Если таких нет - удаляем
            if (needDelete) {
                selectedTrackers.remove(i);
            }
        }

        // Количество показываемых добавленных трекеров
        int count = 0;
        for (TrackerLinkFragment.Link link : links) {
            if (link.isShown()) count++;
        }

        // Runs only when isNoCheck is false and the remaining selection has exactly as many
        // entries as there are shown links.
        if ((selectedTrackers.size() == count) && !isNoCheck) {
            int active_count = 0;
            for (TrackerLinkFragment.Link link : links) {
                // When the devices alone already reach the limit, every shown link is hidden, its
                // matching device is unchecked and its code is removed from the selection.
                if (deviceInfo.size() >= trackerLimit) {
                    if (link.isShown()) {
                        link.setShown(false);

                        for (Commons.DeviceInfo device : deviceInfo) {
                            if (device.GetHideCode().equals(Commons.getLinkCode(link.getCode()))) {
                                device.SetChecked(link.isShown());
                            }
                        }

                        // remove(Object) drops the first entry equal to the link code and does
                        // nothing if the code is absent.
                        selectedTrackers.remove(Commons.getLinkCode(link.getCode()));
                    }
                } else {
                    if (link.isShown()) {
                        // Shown links are kept while devices plus kept links fit. With 2 devices
                        // and a limit of 4, the first link gives 2 + 0 + 1 = 3 and stays, the
                        // second gives 4 and stays, and the third gives 5 and is hidden.
                        if ((deviceInfo.size() + active_count + 1) > trackerLimit) {
                            link.setShown(false);

                            for (Commons.DeviceInfo device : deviceInfo) {
                                if (device.GetHideCode().equals(Commons.getLinkCode(link.getCode()))) {
                                    device.SetChecked(link.isShown());
                                }
                            }

                            selectedTrackers.remove(Commons.getLinkCode(link.getCode()));
                        } else {
                            active_count++;
                        }
                    }
                }
            }
        }

        // Сохраняем изменение
        if (links.size() != 0) preferences.edit().putString("ext_links", new Gson().toJson(links)).commit();

        // Если в выбранных есть не только линки, убираем из них невидимые устройства
        if (selectedTrackers.size() != 0 && selectedTrackers.size() != count || isNoCheck) {
            for (Commons.DeviceInfo device : deviceInfo) {
                if (!device.isVisible()) {
                    // Ищем такой же в выбранных
                    for (int i = 0; i < selectedTrackers.size(); i++) {
                        // Only the first matching code is removed for each invisible device, then
                        // the inner loop stops.
                        if (selectedTrackers.get(i).equals(device.GetHideCode())) {
                            selectedTrackers.remove(i);
                            device.SetChecked(false);
                            break;
                        }
                    }
                }
            }
        } else {
            // Выбранных нет, либо выбраны только линки
            for (Commons.DeviceInfo device : deviceInfo) {
                // First pass: enabled devices whose username equals the mydevice string are
                // checked while the selection is under trackerLimit. Any other device that is
                // invisible is unchecked.
                if (device.isEnable() && device.GetUsername().equals(context.getString(R.string.mydevice))) {
                    if (selectedTrackers.size() < trackerLimit) {
                        device.SetChecked(true);
                        selectedTrackers.add(device.GetHideCode());
                    }
                } else {
                    if (!device.isVisible()) device.SetChecked(false);
                }
            }

            for (Commons.DeviceInfo device : deviceInfo) {
                // Second pass: other enabled devices without a link are added while the selection
                // is under the limit, so mydevice entries take slots first. With a limit of 4, one
                // mydevice device and five others, the first three others are checked.
                if (device.isEnable() && !device.GetUsername().equals(context.getString(R.string.mydevice))) {
                    if (selectedTrackers.size() < trackerLimit && device.getLink() == null) {
                        // Это устройство включаем, только если оно видимо
                        if (device.GetHideCode().equals("86456123453142658763587")) {
                            if (device.isVisible()) {
                                device.SetChecked(true);
                                selectedTrackers.add(device.GetHideCode());
                            }
                        } else {
                            device.SetChecked(true);
                            selectedTrackers.add(device.GetHideCode());
                        }
                    }
                } else {
                    if (!device.isVisible()) device.SetChecked(false);
                }
            }
        }

        // Обновление и сохранение списка
        preferences.edit().putString("checked_items", getSelected(selectedTrackers)).commit();
        preferences.edit().putBoolean("device_nocheck", true).commit();
    }

    /**
     * Joins codes with ";" and no trailing separator: [a, b] gives "a;b", and an empty list gives
     * an empty string.
     */
    public static String getSelected(ArrayList<String> checked_codes) {
        String selected = "";

        for (String code : checked_codes) {
            if (selected.length() != 0) selected += ";";
            selected += code;
        }

        return selected;
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(getString(R.string.nav_signal_device));
    }

    /**
     * Current size of the shared selection list.
     */
    public int getSelectedTracker() {
        return selectedTrackers.size();
    }

    public void updateSmsFragment() {
        // Entries are filled only when getItem runs for that page, so a page the adapter has not
        // built through getItem yields null. With three tabs the last page is the Operators page.
        Fragment fragment = pagerAdapter.getFragment(pagerAdapter.getCount() - 1);
        if (fragment instanceof SmsManagerFragment) {
            ((SmsManagerFragment) fragment).updateFragmentData();
        }
    }

    public void updateFriendFragment() {
    }

    public void updateLinkFragment() {
        // getItem fills position 1 only with a TrackerLinkFragment, so the cast holds whenever the
        // entry is non-null.
        TrackerLinkFragment fragment = (TrackerLinkFragment) pagerAdapter.getFragment(1);
        if (fragment != null) {
            fragment.updateLinks();
        }
    }

    public String getCode() {
        return code;
    }

    public ArrayList<Commons.DeviceInfo> getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns the activity's own list, so a caller that changes it changes the selection that the
     * pages and setDeviceEnable work with.
     */
    public ArrayList<String> getSelectedTrackers() {
        return selectedTrackers;
    }

    public int getTrackerLimit() {
        return trackerLimit;
    }

    private class DevicePagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment under
         * that page's tag, so entries can stay null, for example after the activity is recreated.
         */
        private Fragment[] fragments = new Fragment[COUNT_PAGER_FRAGMENT];

        public DevicePagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to the trackers, links, operators and SMS pages. The count is
            // at most 4, so no other position is requested.
            switch (position) {
                case 0:
                    fragments[position] = MyTrackersFragment.newInstance(position);
                    break;
                case 1:
                    // Мониторинг трекеров
                    fragments[position] = TrackerLinkFragment.newInstance("", 1);
                    break;
                case 2:
                    fragments[position] = new OperFragment();
                    break;
                case 3:
                    fragments[position] = new SmsManagerFragment();
                    break;
            }

            return fragments[position];
        }

        public Fragment getFragment(int pos) {
            return fragments[pos];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";

            switch (position) {
                case 0:
                    title = getResources().getString(R.string.device_trackers);
                    break;
                case 1:
                    title = getResources().getString(R.string.device_link);
                    break;
                case 2:
                    title = getResources().getString(R.string.device_operators);
                    break;
                case 3:
                    title = getResources().getString(R.string.device_sms);
                    break;
            }

            return title;
        }

        @Override
        public int getCount() {
            // Read on each call: 4, or 3 when the pin code or login check in onCreate lowered it.
            return COUNT_PAGER_FRAGMENT;
        }
    }
}
