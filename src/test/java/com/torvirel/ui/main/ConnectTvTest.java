package com.torvirel.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;

import host.Host;
import host.HostTest;
import host.Tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTvTest extends HostTest {

    @Test
    public void pickingTheTvConnectsItAndKeepsItsVolumeInStep() throws Exception {
        try (Tv tv = Tv.start()) {
            Host.wifiOn("HomeWifi");
            Host.startServices();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            DeviceControllerManager manager = DeviceControllerManager.getInstance();
            assertTrue(Host.await(() -> !manager.getRenderers().isEmpty(), 20000));

            activity.findViewById(R.id.deviceButton).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            ListView list = picker.findViewById(R.id.cast_device_list);
            Host.run(200);
            list.performItemClick(list.getChildAt(0), 0, 0);

            DeviceInfo connected = manager.getConnectDevice();
            assertEquals("Living Room TV", connected.getName());
            TextView name = activity.findViewById(R.id.connected_name_text_view);
            assertEquals("TV: Living Room TV", name.getText().toString());
            assertTrue(Host.await(() -> tv.printed("renderer: GetVolume") != null, 10000));

            tv.command("volume 55");
            assertTrue(Host.await(() -> connected.getVolume() == 55, 10000));
        }
    }
}
