/*
 * Robolectric tests of DeviceActivity, its pages and its static setDeviceEnable. setUp stores a
 * select limit of 2, four devices and two links. Of the devices, b2 is invisible and link_x9 comes
 * from link x9. The tests check how opening reconciles the stored selection, which tabs appear for
 * a given login, tariff pin and intent action, what a malformed list leaves, how the pages show
 * and change the live selection, and the rules of setDeviceEnable. Those rules trim shown links,
 * fill an empty selection with the own device first and uncheck invisible devices.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.deivcefragments.MyTrackersFragment;
import com.app.rtt.deivcefragments.SmsManagerFragment;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The JSON uses single quotes, which both org.json and Gson's fromJson accept. The hide
        // code link_x9 equals Commons.getLinkCode("x9").
        preferences.edit().putInt("select_limit", 2).putString("pref_devices_list", "[{'hide_code':'a1','username':'My device'},"
                + "{'hide_code':'b2','username':'Car','visible':false},{'hide_code':'c3','username':'Truck'},"
                + "{'hide_code':'link_x9','username':'Friend','link':'x9'}]")
                .putString("ext_links", "[{'code':'x9','shown':true},{'code':'y7','shown':false}]").commit();
    }

    private DeviceActivity open(Intent intent) {
        return Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
    }

    private <T extends Fragment> T page(DeviceActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName());
    }

    private TabLayout tabs(DeviceActivity activity) {
        return activity.findViewById(R.id.tab_layout);
    }

    private void click(ListView list, int position) {
        // The child index equals the position only while the list starts at row 0, which holds for
        // these four short rows.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private void enable(ArrayList<String> selected, ArrayList<Commons.DeviceInfo> devices, boolean noCheck, int limit) {
        DeviceActivity.setDeviceEnable(RuntimeEnvironment.getApplication(), preferences, selected, devices, noCheck, limit);
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        // A growable copy is made because setDeviceEnable edits the selection in place, and
        // Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Commons.DeviceInfo device(String code, String name, boolean visible, String link) {
        // Every device built here is enabled; only visibility and link vary.
        return new Commons.DeviceInfo(code, name, true, visible, link);
    }

    @Test
    public void openReconcilesStoredSelectionAndShowsTabs() {
        // With "zz;c3" stored, the unknown zz is dropped, c3 stays first and a1 is added to reach
        // the limit of 2, giving "c3;a1". The invisible b2 is not added.
        preferences.edit().putString("checked_items", "zz;c3").commit();
        DeviceActivity activity = open(null);

        assertEquals(list("c3", "a1"), activity.getSelectedTrackers());
        assertEquals("c3;a1", preferences.getString("checked_items", ""));
        // Both links end up stored with shown false, with x9 rewritten from true.
        assertEquals("[{\"code\":\"x9\",\"shown\":false},{\"code\":\"y7\",\"shown\":false}]", preferences.getString("ext_links", ""));
        assertTrue(preferences.getBoolean("device_nocheck", false));
        assertEquals(activity.getString(R.string.nav_signal_device), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(4, tabs(activity).getTabCount());
        assertEquals("SMS", tabs(activity).getTabAt(3).getText().toString());
    }

    @Test
    public void tabsFollowTariffLoginAndAction() {
        // The "createcommand" action opens on page 3, the SMS page, when there are four tabs.
        DeviceActivity activity = open(new Intent("createcommand"));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // The "code" extra of "assigncommand" is kept and returned by getCode.
        assertEquals("c7", open(new Intent("assigncommand").putExtra("code", "c7")).getCode());

        // A stored login holding '*' leaves three tabs.
        preferences.edit().putString("pref_lgt_login", "bo*b").commit();
        assertEquals(3, tabs(open(null)).getTabCount());
        // With pin 1234 stored there are also three tabs, and "createcommand" lands on index 2,
        // the last page.
        preferences.edit().putString("pref_lgt_login", "bob").putInt("tarif_pin_code", 1234).commit();
        activity = open(new Intent("createcommand"));
        assertEquals(3, tabs(activity).getTabCount());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());

        // The last page is then the Operators page, which a check on My trackers must not break.
        click(page(activity, MyTrackersFragment.class).getListView(), 0);
        // Whatever the click did, the stored string must equal the serialized live selection.
        assertEquals(DeviceActivity.getSelected(activity.getSelectedTrackers()), preferences.getString("checked_items", null));
    }

    @Test
    public void malformedDeviceListLeavesNoDevices() {
        // Input that is not an array leaves an empty device list and does not stop the screen from
        // opening.
        preferences.edit().putString("pref_devices_list", "{").commit();
        assertTrue(open(null).getDeviceInfo().isEmpty());
    }

    @Test
    public void pagesShowAndChangeTheLiveSelection() {
        DeviceActivity activity = open(null);
        ListView trackers = page(activity, MyTrackersFragment.class).getListView();
        assertEquals("My device", trackers.getItemAtPosition(0));
        assertTrue(trackers.isItemChecked(0));
        // With no stored selection, opening selects a1 and b2, which fills the limit of 2.
        assertEquals(list("a1", "b2"), activity.getSelectedTrackers());
        assertEquals(2, page(activity, SmsManagerFragment.class).getListAdapter().getCount());

        // The limit of 2 is full, so Truck is refused until My device is unchecked.
        click(trackers, 2);
        assertFalse(trackers.isItemChecked(2));
        // Unchecking My device frees a slot and leaves only "b2" stored.
        click(trackers, 0);
        assertFalse(activity.getDeviceInfo().get(0).IsChecked());
        assertEquals("b2", preferences.getString("checked_items", ""));
        // The freed slot now accepts Truck, giving "b2;c3". The SMS page lists it second, in
        // device-list order.
        click(trackers, 2);
        assertEquals("b2;c3", preferences.getString("checked_items", ""));
        assertEquals("Truck", page(activity, SmsManagerFragment.class).getListAdapter().getItem(1));

        ListFragment links = page(activity, TrackerLinkFragment.class);
        assertEquals("x9", links.getListAdapter().getItem(0));
        preferences.edit().putString("ext_links", "[{'code':'q1','shown':true}]").commit();
        // updateLinkFragment rereads the preference, so the page shows q1 in place of x9.
        activity.updateLinkFragment();
        assertEquals("q1", links.getListAdapter().getItem(0));
    }

    @Test
    public void shownLinksAreTrimmedToTheLimit() {
        // Three shown links are selected and the limit is 4, yet the call keeps only the first
        // two. The z5 device is unchecked and z5 is stored with shown false.
        preferences.edit().putString("ext_links", "[{'code':'x9','shown':true},{'code':'y7','shown':true},{'code':'z5','shown':true}]").commit();
        ArrayList<String> selected = list("link_x9", "link_y7", "link_z5");
        Commons.DeviceInfo linked = device("link_z5", "Z", true, "z5");
        linked.SetChecked(true);

        enable(selected, list(device("a1", "My device", true, null), linked), false, 4);
        assertEquals(list("link_x9", "link_y7"), selected);
        assertFalse(linked.IsChecked());
        assertTrue(preferences.getString("ext_links", "").endsWith("{\"code\":\"z5\",\"shown\":false}]"));
    }

    @Test
    public void emptySelectionIsFilledMyDeviceFirstWithinTheLimit() {
        preferences.edit().remove("ext_links").commit();
        ArrayList<Commons.DeviceInfo> devices = list(device("c3", "Truck", true, null), device("link_x9", "Friend", true, "x9"),
                device("d4", "Bus", true, null), device("a1", "My device", true, null));
        ArrayList<String> selected = list();
        // With limit 2 and an empty selection, a1 is taken first although it is listed last, then
        // c3. The link device is skipped and stays unchecked.
        enable(selected, devices, false, 2);
        assertEquals(list("a1", "c3"), selected);
        assertFalse(devices.get(1).IsChecked());

        // With nocheck an empty selection stays empty.
        selected.clear();
        // With noCheck true, the empty selection stays empty and "" is stored.
        enable(selected, devices, true, 2);
        assertEquals("", preferences.getString("checked_items", null));
    }

    @Test
    public void invisibleDevicesAreUnchecked() {
        Commons.DeviceInfo car = device("b2", "Car", false, null);
        car.SetChecked(true);
        ArrayList<String> selected = list("b2", "c3");
        // The invisible b2 is removed from the selection and unchecked, while the visible c3
        // stays.
        enable(selected, list(car, device("c3", "Truck", true, null)), false, 2);
        assertEquals(list("c3"), selected);
        assertFalse(car.IsChecked());
    }
}
