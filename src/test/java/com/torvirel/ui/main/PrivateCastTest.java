/*
 * Tests of when MainActivity shows the remote tab (main_middle) for a connected TV. Most start the
 * app from an NFC tag pointing at a local Tv started with a configuration property, wait up to 20
 * s for the connection, then wait for the tab's visibility and for requests the Tv logs. The
 * others connect renderers directly or call the private showRemoteControlMenu and
 * handleCheckCastResponse by reflection to check each rule on its own.
 */
package com.torvirel.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;
import com.torvirel.entry.ReturnData;

import host.Host;
import host.HostTest;
import host.Tv;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateCastTest extends HostTest {

    /**
     * The app started from an NFC tag with this machine's address, which connects the TV there.
     */
    private static MainActivity startAtTheTv() {
        Host.wifiOn("HomeWifi");
        Host.startServices();
        // The NFC intent carries the loopback address, so startup connects to the Tv opened by the
        // calling test.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Host.nfcTag(Host.LOOPBACK)).setup().get();
        assertTrue(Host.await(() -> DeviceControllerManager.getInstance().getConnectDevice() != null, 20000));
        return activity;
    }

    private static int remoteTab(MainActivity activity) {
        return activity.findViewById(R.id.main_middle).getVisibility();
    }

    @Test
    public void aPrivateCastTvShowsTheRemoteTab() throws Exception {
        // With privateCast true the tab must become visible within 10 s.
        try (Tv tv = Tv.start("tv.privateCast=true")) {
            MainActivity activity = startAtTheTv();
            assertTrue(Host.await(() -> remoteTab(activity) == View.VISIBLE, 10000));
        }
    }

    @Test
    public void anotherTvHidesIt() throws Exception {
        try (Tv tv = Tv.start("tv.privateCast=false")) {
            MainActivity activity = startAtTheTv();
            Method show = MainActivity.class.getDeclaredMethod("showRemoteControlMenu");
            show.setAccessible(true);
            // The tab is forced visible first, so the later GONE can only come from the checkcast
            // answer, which the Tv logs as GET /checkcast.
            show.invoke(activity);
            assertEquals(View.VISIBLE, remoteTab(activity));
            assertTrue(Host.await(() -> remoteTab(activity) == View.GONE && tv.printed("GET /checkcast") != null, 10000));
        }
    }

    @Test
    public void aCoocaaTvShowsItWithoutAskingAndGivesItsVolumeOverHttp() throws Exception {
        // A TV with this manufacturer shows the tab without any checkcast request, and its volume,
        // 30 here, is fetched over HTTP and set on the connected DeviceInfo.
        try (Tv tv = Tv.start("tv.manufacturer=Obbetia-Coocaa")) {
            MainActivity activity = startAtTheTv();
            DeviceInfo device = DeviceControllerManager.getInstance().getConnectDevice();
            assertTrue(Host.await(() -> tv.printed("assistant: GET /volume") != null && device.getVolume() == 30, 10000));
            assertEquals(View.VISIBLE, remoteTab(activity));
            assertNull(tv.printed("checkcast"));
        }
    }

    @Test
    public void aFailedCheckHidesIt() throws Exception {
        Host.wifiOn("HomeWifi");
        Host.startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceControllerManager.getInstance().connect(Host.renderer("Coocaa TV", "Obbetia-Coocaa"));
        Host.run(100);
        // The first renderer shows the tab at once; the second has no assistant at its address, so
        // the failed check must hide the tab again.
        assertEquals(View.VISIBLE, remoteTab(activity));

        // No TV assistant answers at this address.
        DeviceControllerManager.getInstance().connect(Host.renderer("Bedroom TV", "Obbetia"));
        assertTrue(Host.await(() -> remoteTab(activity) == View.GONE, 10000));
    }

    @Test
    public void theCheckAnswersRules() throws Exception {
        Host.wifiOn("HomeWifi");
        Host.startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(100);
        Method show = MainActivity.class.getDeclaredMethod("showRemoteControlMenu");
        show.setAccessible(true);
        show.invoke(activity);
        Method handle = MainActivity.class.getDeclaredMethod("handleCheckCastResponse", ReturnData.class);
        handle.setAccessible(true);
        ReturnData answer = new ReturnData();
        answer.setSuccess(true);

        // A successful answer whose data is a JSON object instead of a string leaves the tab as it
        // was, visible.
        JSONObject notAString = new JSONObject();
        notAString.put("privateCast", false);
        answer.setData(notAString);
        handle.invoke(activity, answer);
        assertEquals(View.VISIBLE, remoteTab(activity));

        // An unsuccessful answer hides the tab whatever its data.
        answer.setSuccess(false);
        handle.invoke(activity, answer);
        assertEquals(View.GONE, remoteTab(activity));
    }
}
