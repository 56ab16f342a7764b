/*
 * Robolectric tests of screen mirroring to a connected renderer: a test starts MainActivity,
 * connects a renderer, taps the mirror tile or hands a capture grant straight to the home
 * fragment's onActivityResult, and then checks the DefaultScreenCaptureService intents, the
 * loading dialog, toasts and EventBus codes. Capture progress is simulated by broadcasts in the
 * capture service's format sent to this package, and time is advanced on the main looper to reach
 * or avoid the 20-second wait. One test uses a real socket to a Tv receiver, and the last drives
 * the mirror settings page and reads back the values stored through CastUtils.
 */
package com.torvirel.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.pelvalix.mirror.dlna.manager.DLNASocketManager;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.pelvalix.mirror.dlna.services.DefaultScreenCaptureService;
import com.pelvalix.mirror.dlna.util.SpUtil;
import com.obbetia.icast.mobile.R;
import com.torvirel.entry.MessageEvent;
import com.torvirel.utils.CastUtils;

import host.Host;
import host.HostTest;
import host.Tv;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest extends HostTest {

    /**
     * Subscriber that records each MessageEvent code in arrival order; it must be registered on
     * the default EventBus before the action whose event is checked.
     */
    public static class Events {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void on(MessageEvent event) {
            codes.add(event.what);
        }
    }

    /**
     * Set by startConnected or by the settings test, and used by the helpers tapMirror, broadcast
     * and settle.
     */
    private MainActivity activity;

    /**
     * The renderer is connected after the 100 ms startup run, so the home page is built before a
     * device is present.
     */
    private MainActivity startConnected() throws Exception {
        Host.wifiOn("HomeWifi");
        Host.startServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(100);
        DeviceControllerManager.getInstance().connect(Host.renderer("Bedroom TV", "Obbetia"));
        return activity;
    }

    /**
     * Child 0 of the tile list is the mirror tile; idling the main looper runs whatever the click
     * posted.
     */
    private void tapMirror() {
        ((RecyclerView) activity.findViewById(R.id.tv_cast_recycler_view)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the last matching intent, so a test that starts capture several times checks only the
     * newest one, and fails if capture was never started.
     */
    private static Intent lastService(List<Intent> services) {
        Intent last = null;
        for (Intent service : services) {
            if (service.getComponent().getClassName().equals(DefaultScreenCaptureService.class.getName())) {
                last = service;
            }
        }
        assertNotNull(last);
        return last;
    }

    private static boolean captureStopped() {
        // Drains the stopped-service queue and returns true on the first capture service; entries
        // before it are consumed, so a second call sees only later stops.
        for (Intent service; (service = shadowOf(Host.app()).getNextStoppedService()) != null; ) {
            if (service.getComponent().getClassName().equals(DefaultScreenCaptureService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The toast uses a custom layout, so its text is read from the toast_tv view; null means no
     * toast was shown.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv)).getText().toString();
    }

    /**
     * The quality extra defaults to -1 so a missing extra cannot pass for 0; the bitrate is
     * 8000000 in every mode tested, and the client IP must be Host.LOOPBACK, the address the
     * capture reports to.
     */
    private static void assertCapture(int framerate, int resolution, int quality) {
        Intent service = lastService(shadowOf(Host.app()).getAllStartedServices());
        assertEquals(framerate, service.getIntExtra(DeviceControllerManager.EXTRA_FRAMERATE, 0));
        assertEquals(resolution, service.getIntExtra(DeviceControllerManager.EXTRA_RESOLUTION, 0));
        assertEquals(quality, service.getIntExtra(DeviceControllerManager.EXTRA_DISPLAY_QUALITY, -1));
        assertEquals(8000000, service.getIntExtra(DeviceControllerManager.EXTRA_BITRATE, 0));
        assertEquals(Host.LOOPBACK, service.getStringExtra(DeviceControllerManager.EXTRA_CLIENT_IP));
    }

    private void broadcast(String action) {
        // Setting the package restricts delivery to this app's receivers; the 100 ms run lets the
        // receiver's work finish.
        activity.sendBroadcast(new Intent(DefaultScreenCaptureService.BROADCAST)
                .setPackage(activity.getPackageName()).putExtra("Action", action));
        Host.run(100);
    }

    @Test
    public void theMirrorTileAsksForCaptureAndAGrantStartsItInTheStoredMode() throws Exception {
        startConnected();
        tapMirror();
        // The tap only asks for capture permission; nothing is cast until a result arrives.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult().intent);

        // Request code 1 with RESULT_OK stands for a granted capture: with the default stored mode
        // the service gets 30 fps, resolution 1 and quality 2, and the loading dialog shows.
        Host.home(activity).onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertCapture(30, 1, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Mode 2 ignores the custom values (60, 2, 0), while mode 0 takes the stored framerate,
        // resolution and quality as they are, here 60, 1 and 1.
        CastUtils.setCastMode(Host.app(), 2);
        Host.home(activity).onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertCapture(60, 2, 0);
        CastUtils.setCastMode(Host.app(), 0);
        CastUtils.setFramerate(Host.app(), 60);
        CastUtils.setResolution(Host.app(), 1);
        CastUtils.setDisplayQuality(Host.app(), 1);
        Host.home(activity).onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertCapture(60, 1, 1);
    }

    @Test
    public void onPlayEndsTheWait() throws Exception {
        startConnected();
        Host.home(activity).onActivityResult(1, Activity.RESULT_OK, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();

        broadcast("ONPLAY");
        // Idling 21 s passes the 20-second limit; because ONPLAY came first, mirroring is on, the
        // TV address is stored under CONNECT_DEVICE_IP and no failure toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(DeviceControllerManager.getInstance().isScreenCastMode());
        assertEquals(Host.LOOPBACK, SpUtil.getString(Host.app(), "CONNECT_DEVICE_IP"));
        assertFalse(loading.isShowing());
        assertNull(toast());
    }

    @Test
    public void twentySecondsWithoutOnPlayFail() throws Exception {
        startConnected();
        Host.home(activity).onActivityResult(1, Activity.RESULT_OK, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();

        // At 19 s nothing has happened; by 21 s the failure toast shows, the dialog has closed and
        // the capture service has been stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.fail_and_try), toast());
        assertFalse(loading.isShowing());
        assertTrue(captureStopped());
    }

    @Test
    public void aTapWhileMirroringOffersToStop() throws Exception {
        startConnected();
        Host.home(activity).onActivityResult(1, Activity.RESULT_OK, new Intent());
        broadcast("ONPLAY");
        // A new intent during mirroring must leave swiping disabled on the pager.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN));
        ViewPager2 pager = activity.findViewById(R.id.pager);
        assertFalse("no swiping while mirroring", pager.isUserInputEnabled());
        Events events = new Events();
        EventBus.getDefault().register(events);

        // A mirror-tile tap while mirroring opens a confirm dialog instead of asking for capture
        // again.
        tapMirror();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertNotNull(exit.findViewById(R.id.ok_btn));
        exit.findViewById(R.id.ok_btn).performClick();
        // Confirming closes the dialog, posts code 100014, turns swiping back on and stops
        // capture.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(exit.isShowing());
        assertTrue(events.codes.contains(100014));
        assertTrue(pager.isUserInputEnabled());
        assertTrue(captureStopped());
    }

    @Test
    public void theTvReceiverTakesTheDeviceInfoAndFramesAndSaysItPlays() throws Exception {
        // try-with-resources shuts the Tv down even when an assertion fails.
        try (Tv tv = Tv.start()) {
            boolean[] playing = {false};
            // The first callback flips the flag once the receiver reports it plays; the check
            // waits up to 5000 ms for both that and the echoed device info.
            DLNASocketManager.getInstance().connect(Host.LOOPBACK, "{\"deviceName\":\"Phone\"}", () -> playing[0] = true, () -> { });
            // A five-byte frame whose length argument is 5; after close the receiver must report
            // exactly one frame.
            DLNASocketManager.getInstance().sendFrame(new byte[]{0, 0, 0, 1, 103}, 5);
            assertTrue(Host.await(() -> playing[0] && tv.printed("mirror: device info {\"deviceName\":\"Phone\"}") != null, 5000));
            DLNASocketManager.getInstance().close();
            assertTrue(Host.await(() -> tv.printed("mirror: closed after 1 frames") != null, 5000));
        }
    }

    /**
     * Ends the pager's page change at once, as its scroll animation would in time.
     */
    private void settle() {
        ViewPager2 pager = activity.findViewById(R.id.pager);
        // Setting the current index again without smooth scrolling jumps to it, so the page
        // lifecycle settles without waiting out the animation.
        pager.setCurrentItem(pager.getCurrentItem(), false);
        Host.run(100);
    }

    @Test
    public void settingsStoreEachModeAndCustomChoices() {
        Host.wifiOn("HomeWifi");
        Host.startServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(100);
        activity.findViewById(R.id.main_right).performClick();
        Host.run(100);
        TextView mode = activity.findViewById(R.id.mirror_mode);
        // With nothing stored, the Mine page shows film mode.
        assertEquals(activity.getString(R.string.film_mode), mode.getText().toString());
        activity.findViewById(R.id.mirror_settings_item).performClick();
        Host.run(100);

        // Each mode button stores its value at once (game mode as 2, custom as 0) and moves the
        // selection.
        activity.findViewById(R.id.game_mode).performClick();
        assertEquals(2, CastUtils.getCastMode(Host.app()));
        assertTrue(activity.findViewById(R.id.game_mode).isSelected());
        assertFalse(activity.findViewById(R.id.film_mode).isSelected());
        activity.findViewById(R.id.custom_mode).performClick();
        assertEquals(0, CastUtils.getCastMode(Host.app()));
        assertFalse(activity.findViewById(R.id.game_mode).isSelected());

        Dialog custom = ShadowDialog.getLatestDialog();
        // The custom dialog opens with 30 fps checked; checking a radio button stores its value
        // right away, before OK is pressed.
        assertTrue(((RadioButton) custom.findViewById(R.id.fps30)).isChecked());
        ((RadioButton) custom.findViewById(R.id.fps60)).setChecked(true);
        ((RadioButton) custom.findViewById(R.id.fhd)).setChecked(true);
        ((RadioButton) custom.findViewById(R.id.hight)).setChecked(true);
        assertEquals(60, CastUtils.getFramerate(Host.app()));
        assertEquals(1, CastUtils.getResolution(Host.app()));
        assertEquals(2, CastUtils.getDisplayQuality(Host.app()));
        custom.findViewById(R.id.ok_btn).performClick();
        assertFalse(custom.isShowing());

        // Back from the settings page must refresh the mode label to custom.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.custom_mode), mode.getText().toString());

        // Left by the Home tab instead, Mine shows the mode on its return all the same.
        activity.findViewById(R.id.mirror_settings_item).performClick();
        Host.run(100);
        activity.findViewById(R.id.game_mode).performClick();
        // Leaving through the Home tab instead of Back; settle finishes each page change so Mine
        // is resumed and reloads the label.
        activity.findViewById(R.id.main_left).performClick();
        settle();
        activity.findViewById(R.id.main_right).performClick();
        settle();
        assertEquals(activity.getString(R.string.game_mode), ((TextView) activity.findViewById(R.id.mirror_mode)).getText().toString());
    }
}
