/*
 * Plays songs on an emulated TV renderer through CastMediaPlayActivity and checks what the TV is
 * told. One Tv is shared by every test in the class, so tests count SetAVTransportURI pushes
 * relative to a count read at the start rather than from zero. Each test connects, builds the song
 * list from real files, opens the player at an index, and then drives the private presenter
 * directly or clicks the player's buttons. It then waits on the TV's printed log or on the
 * player's icons.
 */
package com.torvirel.ui.localmedia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.bean.DeviceDisconnectMsg;
import com.torvirel.entry.AudioDocumentInfo;
import com.torvirel.entry.DocumentInfo;

import host.Host;
import host.HostTest;
import host.Tv;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastMediaTest extends HostTest {

    /**
     * Static so that one emulated TV runs for the whole class; it is started before the first test
     * and closed after the last.
     */
    private static Tv tv;

    @BeforeClass
    public static void startTv() throws Exception {
        tv = Tv.start("tv.duration=600");
    }

    @AfterClass
    public static void stopTv() throws Exception {
        tv.close();
    }

    /**
     * Writes one zero-filled file per size, so the TV's "fetched N bytes" line tells which song it
     * loaded. Each song claims a 60000 ms duration, which matches the end ticks the tests send.
     */
    private static ArrayList<DocumentInfo> songs(int... sizes) throws Exception {
        ArrayList<DocumentInfo> songs = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            // Song 1 gets a name with a space and an accented letter, so its URL must be encoded;
            // the path checks decode it with Uri.decode before comparing.
            File file = new File(Host.app().getExternalFilesDir(null), (i == 1 ? "Quiet Morning é" : "song") + i + ".mp3");
            Files.write(file.toPath(), new byte[sizes[i]]);
            AudioDocumentInfo song = new AudioDocumentInfo();
            song.path = file.getPath();
            song.displayName = file.getName();
            song.mimeType = "audio/mpeg";
            song.duration = "60000";
            songs.add(song);
        }
        return songs;
    }

    private static CastMediaPlayActivity play(ArrayList<DocumentInfo> list, int index) {
        Intent intent = new Intent(Host.app(), CastMediaPlayActivity.class)
                .putExtra(CastMediaPlayActivity.CAST_DOC_INFO_LIST, list)
                .putExtra(CastMediaPlayActivity.CAST_INDEX, index);
        return Robolectric.buildActivity(CastMediaPlayActivity.class, intent).setup().get();
    }

    private static CastMediaPlayPresenter presenter(CastMediaPlayActivity activity) throws Exception {
        // The presenter is a private field of the activity, read by reflection so tests can send
        // progress, seek and volume calls without the UI.
        Field field = CastMediaPlayActivity.class.getDeclaredField("presenter");
        field.setAccessible(true);
        return (CastMediaPlayPresenter) field.get(activity);
    }

    private static void awaitPushed(DocumentInfo song) {
        // Waits until the TV's printed SetAVTransportURI line, once decoded, ends with this song's
        // path.
        assertTrue(Host.await(() -> tv.printed("SetAVTransportURI") != null
                && Uri.decode(tv.printed("SetAVTransportURI")).endsWith(song.path), 10000));
    }

    private static boolean pushed(int count) {
        return Host.await(() -> tv.count("SetAVTransportURI") == count, 10000);
    }

    private static int image(CastMediaPlayActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTvPlaysEachSongTheAppServesAndNextWraps() throws Exception {
        Host.connectTv();
        ArrayList<DocumentInfo> songs = songs(4000, 6000);
        long pushes = tv.count("SetAVTransportURI");
        CastMediaPlayActivity activity = play(songs, 0);

        assertTrue(Host.await(() -> tv.printed("fetched 4000 bytes") != null && tv.printed("renderer: Play") != null, 10000));
        // The play/pause button showing the pause drawable means the player has taken the TV to be
        // playing.
        assertTrue(Host.await(() -> image(activity, R.id.media_toggle_play_pause) == R.drawable.media_pause, 5000));
        activity.findViewById(R.id.media_next).performClick();
        assertTrue(Host.await(() -> tv.printed("fetched 6000 bytes") != null, 10000));
        activity.findViewById(R.id.media_next).performClick();
        // Three pushes in all: song 0 at start, song 1 after the first next, and song 0 again
        // because next on the last song wraps to the first.
        assertTrue(pushed((int) pushes + 3));
        assertTrue(Uri.decode(tv.printed("SetAVTransportURI")).endsWith(songs.get(0).path));

        EventBus.getDefault().post(new DeviceDisconnectMsg());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theEndOfASongAdvancesOnceOrRepeatsIt() throws Exception {
        Host.connectTv();
        ArrayList<DocumentInfo> songs = songs(1000, 2000);
        CastMediaPlayActivity activity = play(songs, 0);
        CastMediaPlayPresenter presenter = presenter(activity);
        awaitPushed(songs.get(0));
        int pushes = (int) tv.count("SetAVTransportURI");

        // Progress equal to the 60000 ms duration is the end of song 0, which must push song 1
        // exactly once.
        presenter.onProgressUpdated(60000, 60000);
        assertTrue(pushed(pushes + 1));
        assertTrue(Uri.decode(tv.printed("SetAVTransportURI")).endsWith(songs.get(1).path));
        TextView title = activity.findViewById(R.id.media_title_text_view);
        assertEquals("the screen follows the TV", songs.get(1).displayName, title.getText().toString());
        presenter.onProgressUpdated(60000, 60000);
        // Runs the main looper a second so that a second push from the repeated end tick would
        // have time to show up.
        Host.run(1000);
        assertEquals("a later end tick loads nothing", pushes + 1, tv.count("SetAVTransportURI"));

        // Repeat mode 1 makes the end of song 1 load song 1 again. The mid-song tick is sent
        // first, before the end tick whose push is then counted.
        SkyPaiApplication.castRepeatMode = 1;
        presenter.onProgressUpdated(5000, 60000);
        presenter.onProgressUpdated(60000, 60000);
        assertTrue(pushed(pushes + 2));
        assertTrue(Uri.decode(tv.printed("SetAVTransportURI")).endsWith(songs.get(1).path));
    }

    @Test
    public void previousStopsAtTheFirstSongAndSeekSendsItsTime() throws Exception {
        Host.connectTv();
        ArrayList<DocumentInfo> songs = songs(1000, 2000);
        CastMediaPlayActivity activity = play(songs, 0);
        awaitPushed(songs.get(0));
        int pushes = (int) tv.count("SetAVTransportURI");
        // On the first song the previous button shows its grey drawable, and a click on it must
        // push nothing.
        assertEquals(R.drawable.media_prev_grey, image(activity, R.id.media_previous));

        activity.findViewById(R.id.media_previous).performClick();
        Host.run(1000);
        assertEquals(pushes, tv.count("SetAVTransportURI"));

        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, sent to the TV as the relative time
        // "1:02:05".
        presenter(activity).setPlayProgress(3725000);
        assertTrue(Host.await(() -> tv.printed("Seek REL_TIME 1:02:05") != null, 10000));
    }

    @Test
    public void theVolumeIconFollowsTheVolumeAlone() throws Exception {
        Host.wifiOn("HomeWifi");
        DeviceControllerManager.getInstance().connect(Host.renderer("Bedroom TV", "Obbetia"));
        DeviceInfo device = DeviceControllerManager.getInstance().getConnectDevice();
        // Muted with volume 20 must still show the plain volume icon, and unmuted with volume 0
        // the off icon, so mute alone does not set the icon.
        device.setMute(true);
        device.setVolume(20);
        CastMediaPlayActivity activity = play(songs(1000), 0);
        assertEquals(R.drawable.volume, image(activity, R.id.media_volume_iv));

        device.setMute(false);
        device.setVolume(0);
        // onConnected is called again so the player reads the changed volume and mute.
        presenter(activity).onConnected();
        assertEquals(R.drawable.volume_off, image(activity, R.id.media_volume_iv));
    }

    @Test
    public void aCoocaaTvTakesItsVolumeOverHttp() throws Exception {
        Host.wifiOn("HomeWifi");
        DeviceControllerManager.getInstance().connect(Host.renderer("Coocaa TV", "Obbetia-Coocaa"));
        DeviceInfo device = DeviceControllerManager.getInstance().getConnectDevice();
        CastMediaPlayActivity activity = play(songs(1000), 0);

        // A fraction of 0.357 becomes volume 35, with 35.7 cut down rather than rounded. For this
        // renderer it is sent as an HTTP GET to /volume/set and stored on the device.
        presenter(activity).setVolume(0.357);
        assertTrue(Host.await(() -> device.getVolume() == 35 && tv.printed("GET /volume/set?volume=35") != null, 10000));
    }
}
