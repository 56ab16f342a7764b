package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.google.android.tv.support.remote.discovery.DeviceDiscoverer;
import com.pelvalix.mirror.dlna.manager.DLNASocketManager;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.pelvalix.mirror.dlna.services.MainService;
import com.pelvalix.mirror.dlna.services.SkyUpnpService;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.remote.RemoteDeviceManager;
import com.torvirel.server.WebServer;
import com.torvirel.ui.localmedia.doc.DocumentsActivity;
import com.torvirel.ui.localmedia.play.CastPhotoPlayActivity;
import com.torvirel.ui.main.MainActivity;
import com.torvirel.ui.main.TvAssistantFragment;
import com.torvirel.utils.CastUtils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's side that Android gives the app: Wi-Fi, the app's services started and bound, time
 * passing on the main thread. Also puts the app's process-wide state back between tests.
 */
public final class Host {

    public static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Connected to a Wi-Fi of that name; the phone's address is this machine's loopback, where the
     * TV stand-in also runs.
     */
    public static void wifiOn(String ssid) {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        System.setProperty(DeviceDiscoverer.ADDRESS_SETTING, LOOPBACK + ":" + Tv.REMOTE_PORT);
    }

    public static void wifiOff() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Creates the UPnP services as Android would, so that the app's bindService reaches them.
     */
    public static void startServices() {
        bindable(SkyUpnpService.class);
        bindable(MainService.class);
    }

    private static <T extends Service> void bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
                controller.get().onBind(new Intent(app(), type)));
    }

    /**
     * Binds the UPnP services and connects the TV stand-in at this machine's address.
     */
    public static void connectTv() {
        wifiOn("HomeWifi");
        startServices();
        DeviceControllerManager.getInstance().init(app());
        CastUtils.connectCastDevice(app(), LOOPBACK);
        assertTrue(await(() -> DeviceControllerManager.getInstance().getConnectDevice() != null, 20000));
    }

    /**
     * The intent of an NFC tag that holds a TV's address.
     */
    public static Intent nfcTag(String address) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{
                new NdefMessage(NdefRecord.createMime("text/plain", address.getBytes(StandardCharsets.UTF_8)))});
        return intent;
    }

    public static TvAssistantFragment home(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TvAssistantFragment) {
                return (TvAssistantFragment) fragment;
            }
        }
        throw new AssertionError("no home page");
    }

    /**
     * A MediaRenderer as discovery would describe it, at this machine's address, without services.
     */
    public static RemoteDevice renderer(String name, String manufacturer) throws Exception {
        return new RemoteDevice(new RemoteDeviceIdentity(new UDN(UUID.nameUUIDFromBytes(name.getBytes())), 1800,
                new URL("http://" + LOOPBACK + ":1/description.xml"), null, null),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails(name, new ManufacturerDetails(manufacturer)),
                new RemoteService[0]);
    }

    /**
     * Lets the main thread run for that long in real time, so that other threads' work arrives.
     */
    public static void run(long ms) {
        await(() -> false, ms);
    }

    /**
     * Runs the main thread in real time until the condition holds; false after timeoutMs.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Stops the services and drops the singletons, so that the next test starts like a new
     * process.
     */
    public static void reset() throws Exception {
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        services.clear();
        WebServer.getServer().stopServer();
        Field remote = RemoteDeviceManager.class.getDeclaredField("instance");
        remote.setAccessible(true);
        // Only a manager that a test made is disconnected; making one here would start a search.
        if (remote.get(null) != null) {
            RemoteDeviceManager.getInstance().disConnect();
        }
        setStatic(DeviceControllerManager.class, "instance", null);
        setStatic(DLNASocketManager.class, "instance", null);
        setStatic(RemoteDeviceManager.class, "instance", null);
        setStatic(WebServer.class, "server", null);
        setStatic(EventBus.class, "defaultInstance", null);
        MainActivity.isPrivateCast = false;
        MainActivity.isNFCFirstConnect = false;
        MainActivity.WIFI_AP_STATE = false;
        SkyPaiApplication.castRepeatMode = 0;
        DocumentsActivity.documentInfoList.clear();
        CastPhotoPlayActivity.photoDocumentInfos.clear();
    }

    private static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
