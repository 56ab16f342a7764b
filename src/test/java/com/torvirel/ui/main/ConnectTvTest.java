/*
 * Connects MainActivity to TV renderers and checks that it keeps the connection and volume in
 * step. Discovery and the device picker, NFC tag launches, the renderer's volume events and the 40
 * s no-reply disconnect are each covered. The tests watch the connection through the
 * DeviceControllerManager singleton, the connected-name text and the visibility of the middle tab.
 * An Events subscriber on the default EventBus counts volume and disconnect messages. Some tests
 * start an emulated Tv, while others connect a renderer object with nothing answering behind it.
 */
package com.torvirel.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;
import com.torvirel.bean.DeviceDisconnectMsg;
import com.torvirel.bean.DeviceVolStatusMsg;

import host.Host;
import host.HostTest;
import host.Tv;

import java.lang.reflect.Method;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTvTest extends HostTest {

    /**
     * Counts the EventBus messages it receives; a test must register it before the messages it
     * checks are posted.
     */
    public static class Events {
        int volume;
        int disconnects;

        @Subscribe
        public void on(DeviceVolStatusMsg msg) {
            volume++;
        }

        @Subscribe
        public void on(DeviceDisconnectMsg msg) {
            disconnects++;
        }
    }

    private static MainActivity start(Intent intent) {
        Host.wifiOn("HomeWifi");
        // Wifi is turned on and the services started before the activity is built; the 100 ms run
        // then lets its startup work finish.
        Host.startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.run(100);
        return activity;
    }

    @Test
    public void pickingTheTvConnectsItAndKeepsItsVolumeInStep() throws Exception {
        try (Tv tv = Tv.start()) {
            MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
            DeviceControllerManager manager = DeviceControllerManager.getInstance();
            // Discovery can take a while, so the test waits up to 20 s for the TV to appear among
            // the manager's renderers.
            assertTrue(Host.await(() -> !manager.getRenderers().isEmpty(), 20000));

            activity.findViewById(R.id.deviceButton).performClick();
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.cast_device_list);
            // The picker dialog fills its list after it opens, so the looper runs 200 ms before
            // the first row is clicked.
            Host.run(200);
            list.performItemClick(list.getChildAt(0), 0, 0);

            DeviceInfo connected = manager.getConnectDevice();
            assertEquals("Living Room TV", connected.getName());
            TextView name = activity.findViewById(R.id.connected_name_text_view);
            assertEquals("TV: Living Room TV", name.getText().toString());
            // The renderer reads its volume once for the app, once more for the subscription, whose
            // first event comes soon after.
            assertTrue(Host.await(() -> tv.count("renderer: GetVolume") == 2, 10000));
            // Gives the subscription's first event time to arrive before the volume command, so
            // that event does not overwrite the new volume.
            Host.run(1000);

            // The volume set on the TV reaches the connected device through the subscription's
            // events.
            tv.command("volume 55");
            assertTrue(Host.await(() -> connected.getVolume() == 55, 10000));
        }
    }

    @Test
    public void aRendererThatGoesAwayIsDisconnected() throws Exception {
        // Not opened in a try-with-resources block, because the test closes the TV partway through
        // to make it go away.
        Tv tv = Tv.start();
        // An NFC tag intent for the loopback address connects the TV without the picker.
        MainActivity activity = start(Host.nfcTag(Host.LOOPBACK));
        DeviceControllerManager manager = DeviceControllerManager.getInstance();
        assertTrue("the tag's TV connects", Host.await(() -> manager.getConnectDevice() != null, 20000));
        assertTrue(Host.await(() -> tv.count("renderer: GetVolume") == 2, 10000));
        View remoteTab = activity.findViewById(R.id.main_middle);
        assertTrue(Host.await(() -> remoteTab.getVisibility() == View.VISIBLE, 10000));

        tv.close();
        TextView name = activity.findViewById(R.id.connected_name_text_view);
        assertTrue("Home and the tabs follow at once, not after the 40 s timeout", Host.await(
                () -> remoteTab.getVisibility() == View.GONE && name.getText().toString().endsWith("none connected"), 5000));
        assertNull(manager.getConnectDevice());
    }

    @Test
    public void anNfcRelaunchOpensThePicker() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Dialog before = ShadowDialog.getLatestDialog();

        // A new NFC intent on the running activity opens the device picker, seen as a new dialog
        // that is showing.
        activity.onNewIntent(Host.nfcTag(Host.LOOPBACK));
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.cast_device_list));

        // The home page's view made again while the page stays still hears the relaunch.
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.dismiss();
        TvAssistantFragment home = Host.home(activity);
        activity.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        activity.onNewIntent(Host.nfcTag(Host.LOOPBACK));
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().isShowing(), 5000));
    }

    @Test
    public void lastChangeEventsSetVolumeAndMute() throws Exception {
        DeviceControllerManager.getInstance().connect(Host.renderer("Bedroom TV", "Obbetia"));
        DeviceInfo device = DeviceControllerManager.getInstance().getConnectDevice();
        Events events = new Events();
        EventBus.getDefault().register(events);
        // handleSubscriptionMsg is private and static, so it is called by reflection with a null
        // receiver.
        Method handle = MainActivity.class.getDeclaredMethod("handleSubscriptionMsg", String.class);
        handle.setAccessible(true);
        // Event body template: %s takes the Volume or Mute elements placed inside InstanceID 0.
        String event = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">%s</InstanceID></Event>";

        handle.invoke(null, String.format(event, "<Volume channel=\"Master\" val=\"40\"/>"));
        handle.invoke(null, String.format(event, "<Mute channel=\"Master\" val=\"1\"/>"));
        assertEquals(40, device.getVolume());
        assertTrue(device.isMute());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both changes within the second give one volume-status message, not one for each change.
        assertEquals("one message for a burst of changes", 1, events.volume);

        handle.invoke(null, String.format(event, "<Volume channel=\"Master\" val=\"50\"/><VolumeDB channel=\"Master\" val=\"0\"/>"));
        handle.invoke(null, String.format(event, "<Volume channel=\"Master\" val=\"-5\"/>"));
        // Neither the event that also carries a VolumeDB element nor the negative volume changes
        // the stored 40.
        assertEquals(40, device.getVolume());
        handle.invoke(null, String.format(event, "<Mute channel=\"Master\" val=\"-1\"/>"));
        // A mute value of -1 leaves mute as it was, 0 clears it and "true" sets it.
        assertTrue(device.isMute());
        handle.invoke(null, String.format(event, "<Mute channel=\"Master\" val=\"0\"/>"));
        assertFalse(device.isMute());
        handle.invoke(null, String.format(event, "<Mute channel=\"Master\" val=\"true\"/>"));
        assertTrue("a boolean word counts", device.isMute());
        handle.invoke(null, String.format(event, "<Volume channel=\"Master\"/>"));
        assertEquals("a volume with no value changes nothing", 40, device.getVolume());

        DeviceControllerManager.getInstance().disconnectDevice();
        handle.invoke(null, String.format(event, "<Volume channel=\"Master\" val=\"60\"/>"));
        // After the disconnect, the old device object keeps 40; events are applied only to the
        // connected device.
        assertEquals("a TV no longer connected keeps its volume", 40, device.getVolume());
    }

    @Test
    public void fortySecondsWithoutAReplyDisconnects() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Events events = new Events();
        EventBus.getDefault().register(events);
        // This renderer has no TV answering behind it, so the connection gets no replies from the
        // start.
        DeviceControllerManager.getInstance().connect(Host.renderer("Coocaa TV", "Obbetia-Coocaa"));
        Host.run(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_middle).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(0, events.disconnects);
        // Nothing is posted at 39 s; by 41 s exactly one disconnect message has been posted, the
        // device is gone and the middle tab is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, events.disconnects);
        assertNull(DeviceControllerManager.getInstance().getConnectDevice());
        assertEquals(View.GONE, activity.findViewById(R.id.main_middle).getVisibility());
    }
}
