/*
 * Robolectric tests that drive MainActivity end to end through the Host helpers: each test
 * optionally turns Wi-Fi on, starts the services and the activity, lets posted work run, then
 * checks pager pages, tab markers, dialogs, started intents, permission requests and broadcast
 * handling. Several checks read process-wide state (the static MainActivity.WIFI_AP_STATE flag,
 * SkyPaiApplication.protocol, the default EventBus and the DeviceControllerManager singleton), and
 * private fields of TvAssistantFragment are read by reflection.
 */
package com.torvirel.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiApplication;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;

import host.Host;
import host.HostTest;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostTest {

    /**
     * Services are started before the activity is built, setup() takes it through create, start
     * and resume, and 100 ms of host time lets work posted during startup finish before any
     * assertion.
     */
    private static MainActivity start() {
        Host.startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(100);
        return activity;
    }

    private static ViewPager2 pager(MainActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    /**
     * Takes View visibility constants in tab order (left, middle, right); in these tests exactly
     * one marker is VISIBLE, the one for the current page.
     */
    private static void assertMarkers(MainActivity activity, int left, int middle, int right) {
        assertEquals(left, activity.findViewById(R.id.main_left_selected).getVisibility());
        assertEquals(middle, activity.findViewById(R.id.main_middle_selected).getVisibility());
        assertEquals(right, activity.findViewById(R.id.main_right_selected).getVisibility());
    }

    @Test
    public void startShowsTheHomePageWithItsTilesAndTabs() {
        // Wi-Fi is on before start, so no Wi-Fi prompt appears, which the last assertion confirms.
        Host.wifiOn("HomeWifi");
        MainActivity activity = start();

        assertEquals(0, pager(activity).getCurrentItem());
        // Without a connected TV there are two pages and the middle tab is GONE; the home page
        // shows four tiles.
        assertEquals(2, pager(activity).getAdapter().getItemCount());
        RecyclerView tiles = activity.findViewById(R.id.tv_cast_recycler_view);
        assertEquals(4, tiles.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.main_middle).getVisibility());
        assertMarkers(activity, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutWifiTheDialogOpensWifiSettings() {
        // No Wi-Fi here, so startup leaves a dialog showing; its OK button must both launch the
        // Wi-Fi settings screen and dismiss the dialog.
        MainActivity activity = start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok_btn).performClick();
        // The started activity is read from the application's shadow, not the activity's.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aTileWithNoTvShowsTheGuideWhoseButtonOpensThePicker() {
        Host.wifiOn("HomeWifi");
        MainActivity activity = start();
        RecyclerView tiles = activity.findViewById(R.id.tv_cast_recycler_view);

        // Child 1 is the second tile; with no TV connected the click adds a guide overlay to the
        // decor view and hides the device button.
        tiles.getChildAt(1).performClick();
        Host.run(100);
        View guideButton = activity.getWindow().getDecorView().findViewById(R.id.image_guide_button);
        assertNotNull(guideButton);
        assertEquals(View.GONE, activity.findViewById(R.id.deviceButton).getVisibility());
        guideButton.performClick();

        // The guide button's click removes the overlay and opens the device picker dialog,
        // recognised by its cast_device_list.
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.image_guide_button));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.cast_device_list));
    }

    @Test
    public void aGrantActs() throws Exception {
        Host.wifiOn("HomeWifi");
        MainActivity activity = start();
        // Every call uses request code 0, so the activity must act on the permission name in the
        // result, not on the code.
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // A storage grant writes the default audio cover into the external cache directory.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted);
        assertTrue(new File(activity.getExternalCacheDir(), "audio_default_cover.jpg").isFile());

        // A location grant lets the app read the current Wi-Fi name, here the SSID given to
        // Host.wifiOn.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, granted);
        assertEquals("HomeWifi", SkyPaiApplication.protocol.currNetWork);

        // The permission is granted on the shadow as well as passed in the result, so the app's
        // own permission check also succeeds before the device info is built.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, granted);
        // mDeviceInfoJson is private, so reflection reads it from the home fragment returned by
        // Host.home.
        Field json = TvAssistantFragment.class.getDeclaredField("mDeviceInfoJson");
        json.setAccessible(true);
        assertTrue(String.valueOf(json.get(Host.home(activity))).contains("\"appVersion\":\"3.0.263.250207\""));
    }

    @Test
    public void tabsAndBackMoveBetweenTwoOrThreePages() throws Exception {
        Host.wifiOn("HomeWifi");
        MainActivity activity = start();

        // With two pages, the right tab is page 1, and Back from it returns to page 0 instead of
        // finishing.
        activity.findViewById(R.id.main_right).performClick();
        Host.run(100);
        assertEquals(1, pager(activity).getCurrentItem());
        assertMarkers(activity, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, pager(activity).getCurrentItem());

        // Home paused and resumed without being stopped makes a new presenter and stops the old one.
        TvAssistantFragment home = Host.home(activity);
        Field presenter = TvAssistantFragment.class.getDeclaredField("presenter");
        presenter.setAccessible(true);
        Object earlier = presenter.get(home);
        // Capping the lifecycle at STARTED and then RESUMED pauses and resumes the fragment
        // without stopping it; the test expects a fresh presenter and the old one unregistered
        // from the default EventBus.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(home, Lifecycle.State.STARTED).commitNow();
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(home, Lifecycle.State.RESUMED).commitNow();
        assertNotSame(earlier, presenter.get(home));
        assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(earlier));

        // A Coocaa TV brings the Remote page in as the middle one.
        DeviceControllerManager.getInstance().connect(Host.renderer("Coocaa TV", "Obbetia-Coocaa"));
        Host.run(100);
        assertEquals(3, pager(activity).getAdapter().getItemCount());
        activity.findViewById(R.id.main_middle).performClick();
        Host.run(100);
        assertMarkers(activity, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
        // The same TV connected again keeps the page shown.
        DeviceControllerManager.getInstance().connect(Host.renderer("Coocaa TV", "Obbetia-Coocaa"));
        Host.run(100);
        assertEquals(1, pager(activity).getCurrentItem());
        activity.findViewById(R.id.main_right).performClick();
        Host.run(100);
        assertEquals(2, pager(activity).getCurrentItem());
        assertMarkers(activity, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);

        // The settings overlay closes first, then each Back steps one page left.
        com.torvirel.entry.MessageEvent settings = new com.torvirel.entry.MessageEvent();
        settings.what = 100012;
        org.greenrobot.eventbus.EventBus.getDefault().post(settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_container).getVisibility());
        // The first Back only hides the container and leaves the pager on page 2; the next three
        // go 2 to 1 to 0 and then finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_container).getVisibility());
        assertEquals(2, pager(activity).getCurrentItem());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, pager(activity).getCurrentItem());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, pager(activity).getCurrentItem());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHotspotFlagFollowsItsStates() {
        Host.wifiOn("HomeWifi");
        MainActivity activity = start();
        String action = "android.net.wifi.WIFI_AP_STATE_CHANGED";

        // The hotspot flag is static on MainActivity: state 13 sets it, a broadcast without the
        // wifi_state extra leaves it as it was, and state 12 clears it.
        activity.sendBroadcast(new Intent(action).putExtra("wifi_state", 13));
        Host.run(50);
        assertTrue(MainActivity.WIFI_AP_STATE);
        activity.sendBroadcast(new Intent(action));
        Host.run(50);
        assertTrue(MainActivity.WIFI_AP_STATE);
        activity.sendBroadcast(new Intent(action).putExtra("wifi_state", 12));
        Host.run(50);
        assertFalse(MainActivity.WIFI_AP_STATE);
    }

    @Test
    public void checkPermissionAsksForWhatTheTypeNeeds() {
        Host.wifiOn("HomeWifi");
        MainActivity activity = start();

        // checkPermission is static and acts on the running activity; when a permission is missing
        // it returns false and issues the request checked on the next line.
        assertFalse(MainActivity.checkPermission(3));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Type 0 asks for two image permissions in a single request.
        assertFalse(MainActivity.checkPermission(0));
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Once the audio permission is held, types 2 and 7 return true.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(MainActivity.checkPermission(2));
        assertTrue(MainActivity.checkPermission(7));
    }
}
