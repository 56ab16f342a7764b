/*
 * Robolectric tests of the remote-control screens against a Tv from the host package, started once
 * for the class and reached on loopback. Helpers pair RemoteDeviceManager using the code the Tv
 * prints and build the activities under test. They wait with Host.await for lines the Tv prints,
 * such as "KEY <code> <action>". Because one Tv serves every test, each test counts lines before
 * acting and asserts only on the lines its own action adds.
 */
package com.torvirel.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.obbetia.icast.mobile.R;
import com.torvirel.remote.RemoteDeviceManager;

import host.Host;
import host.HostTest;
import host.Tv;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest extends HostTest {

    private static Tv tv;

    @BeforeClass
    public static void startTv() throws Exception {
        tv = Tv.start();
    }

    @AfterClass
    public static void stopTv() throws Exception {
        tv.close();
    }

    /**
     * Waits until there are more "pairing code" lines than codesBefore, so a code printed for an
     * earlier pairing is never reused. It then returns the text after the last space; for example,
     * "pairing code ABC123" gives "ABC123".
     */
    private static String code(long codesBefore) {
        assertTrue(Host.await(() -> tv.count("pairing code") > codesBefore, 5000));
        String line = tv.printed("pairing code");
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /**
     * Connects the remote to the TV stand-in with the code it prints.
     */
    private static void paired() {
        Host.wifiOn("HomeWifi");
        // Counted before connect, so code() waits for the code that this connect makes the Tv
        // print.
        long codes = tv.count("pairing code");
        RemoteDeviceManager.getInstance().connect(new DeviceInfo("Living Room TV", Host.LOOPBACK, Tv.REMOTE_PORT));
        RemoteDeviceManager.getInstance().setPairingSecret(code(codes));
        // Pairing completes asynchronously, so the test polls the manager for up to five seconds
        // instead of checking once.
        assertTrue(Host.await(() -> RemoteDeviceManager.getInstance().isDeviceConnected(), 5000));
    }

    /**
     * Pairs before the activity is built, so RemoteControlActivity starts with a connected device.
     */
    private static RemoteControlActivity remote() {
        paired();
        return Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
    }

    private static Dialog pairingDialog(DeviceDiscoveryActivity activity) {
        // The dialog fragment is shown asynchronously after the tap, so the lookup by tag is
        // polled before its dialog is read.
        assertTrue(Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("DevicePairingRequiredDialog") != null, 5000));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DevicePairingRequiredDialog")).getDialog();
    }

    private static String stateShown() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the label inside the latest toast's custom view. It returns null when no toast has
        // been shown, and the equals checks then fail without throwing.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.id_recorder_dialog_label)).getText().toString();
    }

    private static DeviceDiscoveryActivity discover() {
        Host.wifiOn("HomeWifi");
        DeviceDiscoveryActivity activity = Robolectric.buildActivity(DeviceDiscoveryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.remote_device_list);
        // Waits up to ten seconds for discovery to list exactly one device.
        assertTrue(Host.await(() -> list.getChildCount() == 1, 10000));
        return activity;
    }

    private static boolean keyed(String key) {
        // Succeeds once the Tv has printed the line at any time, so it proves delivery only for a
        // line no earlier test printed.
        return Host.await(() -> tv.printed(key) != null, 5000);
    }

    @Test
    public void discoveryListsTheTvAndTheWifi() {
        DeviceDiscoveryActivity activity = discover();
        RecyclerView list = activity.findViewById(R.id.remote_device_list);
        assertEquals("Living Room TV", ((TextView) list.getChildAt(0).findViewById(R.id.remote_device_title)).getText().toString());
        // The header shows the Wi-Fi name set up in discover().
        assertEquals("Wi-Fi: HomeWifi", ((TextView) activity.findViewById(R.id.connected_name_text_view)).getText().toString());
    }

    @Test
    public void aTapConnectsWithTheCodeTheTvShows() {
        DeviceDiscoveryActivity activity = discover();
        // Counted before the tap, so code() waits for the code that this pairing request produces.
        long codes = tv.count("pairing code");
        ((RecyclerView) activity.findViewById(R.id.remote_device_list)).getChildAt(0).performClick();

        Dialog pairing = pairingDialog(activity);
        ((EditText) pairing.findViewById(R.id.device_pairing_code_view)).setText(code(codes));
        pairing.findViewById(R.id.dialog_done_button).performClick();

        assertTrue(Host.await(() -> RemoteDeviceManager.getInstance().isDeviceConnected(), 5000));
        RecyclerView list = activity.findViewById(R.id.remote_device_list);
        // The event reaches the screen through the main thread; the list is laid out again on the next frame.
        assertTrue(Host.await(() -> activity.getString(R.string.success).equals(stateShown())
                && list.getChildAt(0).findViewById(R.id.status).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void aWrongCodeFailsAndCancelCancels() {
        DeviceDiscoveryActivity activity = discover();
        View tvItem = ((RecyclerView) activity.findViewById(R.id.remote_device_list)).getChildAt(0);
        tvItem.performClick();
        Dialog pairing = pairingDialog(activity);
        ((EditText) pairing.findViewById(R.id.device_pairing_code_view)).setText("WRONG");
        pairing.findViewById(R.id.dialog_done_button).performClick();
        // The Tv's refusal line is awaited first, then the fail toast that the app shows for it.
        assertTrue(Host.await(() -> tv.printed("refused, wrong code") != null, 5000));
        assertTrue(Host.await(() -> activity.getString(R.string.fail).equals(stateShown()), 5000));

        // A second tap on the same row requests pairing again. The 500 ms run gives the new dialog
        // time to appear before it is looked up by tag.
        tvItem.performClick();
        Host.run(500);
        pairingDialog(activity).findViewById(R.id.dialog_cancel_button).performClick();
        assertTrue(Host.await(() -> tv.printed("pairing cancelled") != null, 5000));
        // Cancelling leaves the manager disconnected.
        assertFalse(RemoteDeviceManager.getInstance().isDeviceConnected());
    }

    @Test
    public void keysReachTheTvAsDownThenUp() {
        RemoteControlActivity activity = remote();
        // Counts taken before the click let the check below demand exactly one more DOWN and one
        // more UP.
        long downs = sent(KeyEvent.KEYCODE_DPAD_UP);
        long ups = tv.count("KEY " + KeyEvent.KEYCODE_DPAD_UP + " " + KeyEvent.ACTION_UP);
        // A plain click sends the key as DOWN followed by UP, which the Tv prints as two separate
        // lines.
        activity.findViewById(R.id.remote_up_button).performClick();
        assertTrue(Host.await(() -> sent(KeyEvent.KEYCODE_DPAD_UP) == downs + 1
                && tv.count("KEY " + KeyEvent.KEYCODE_DPAD_UP + " " + KeyEvent.ACTION_UP) == ups + 1, 5000));

        // onLongClick is called directly. The Tv must show LEFT DOWN, and after 300 ms no LEFT UP.
        activity.onLongClick(activity.findViewById(R.id.remote_left_button));
        assertTrue(keyed("KEY " + KeyEvent.KEYCODE_DPAD_LEFT + " " + KeyEvent.ACTION_DOWN));
        Host.run(300);
        assertNull("a long press sends no UP", tv.printed("KEY " + KeyEvent.KEYCODE_DPAD_LEFT + " " + KeyEvent.ACTION_UP));
    }

    /**
     * DOWN, a single MOVE to the end point and UP are dispatched with one shared timestamp, so the
     * panel sees only the start and end positions.
     */
    private static void swipe(View panel, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * The number of DOWN lines the Tv has printed for keyCode; each sent key adds one.
     */
    private static long sent(int keyCode) {
        return tv.count("KEY " + keyCode + " " + KeyEvent.ACTION_DOWN);
    }

    @Test
    public void swipesOnTheTouchPanelAreClassified() {
        RemoteControlActivity activity = remote();
        // Clicking the touch control is what makes the panel visible, which the next assertion
        // checks.
        activity.findViewById(R.id.remote_touch_view).performClick();
        View panel = activity.findViewById(R.id.remote_touch_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        long up = sent(KeyEvent.KEYCODE_DPAD_UP);
        long right = sent(KeyEvent.KEYCODE_DPAD_RIGHT);
        long center = sent(KeyEvent.KEYCODE_DPAD_CENTER);

        // Moves by dx 200 and dy -220, and exactly one UP is expected.
        swipe(panel, 100, 400, 300, 180);
        assertTrue("vertical first", Host.await(() -> sent(KeyEvent.KEYCODE_DPAD_UP) == up + 1, 5000));
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, with no move, are expected as one CENTER.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue("a still tap is OK", Host.await(() -> sent(KeyEvent.KEYCODE_DPAD_CENTER) == center + 1, 5000));
        // Moves by dx 160 and dy 20, and one RIGHT is expected.
        swipe(panel, 100, 400, 260, 420);
        assertTrue(Host.await(() -> sent(KeyEvent.KEYCODE_DPAD_RIGHT) == right + 1, 5000));
        // Moves by dx 140 and dy 140, and a second CENTER is expected instead of a direction.
        swipe(panel, 100, 400, 240, 540);
        assertTrue("150 px is no swipe", Host.await(() -> sent(KeyEvent.KEYCODE_DPAD_CENTER) == center + 2, 5000));
        // Across all four gestures, UP rose only once, and no DOWN key line was ever printed.
        assertEquals(up + 1, sent(KeyEvent.KEYCODE_DPAD_UP));
        assertNull(tv.printed("KEY " + KeyEvent.KEYCODE_DPAD_DOWN + " "));
    }

    @Test
    public void voiceNeedsTheMicrophoneAndEndsWithItsDialog() {
        paired();
        ActivityController<RemoteControlActivity> controller = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        RemoteControlActivity activity = controller.get();
        // Without RECORD_AUDIO, the voice button shows a dialog with an ok button and does not
        // start recording.
        activity.findViewById(R.id.remote_voice_button).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        assertFalse(RemoteDeviceManager.getInstance().isVoiceRecording());

        // Grants the permission and lets the activity request it again, so the next tap starts
        // recording.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.requestPermission();
        activity.findViewById(R.id.remote_voice_button).performClick();
        Dialog recording = ShadowDialog.getLatestDialog();
        assertNotNull(recording.findViewById(R.id.id_recorder_dialog_icon));
        assertTrue(keyed("voice started"));
        // The TV ends voice input after two seconds of sound; event 1002 then closes the dialog.
        assertTrue(Host.await(() -> !recording.isShowing(), 5000));
        assertTrue(keyed("voice ended"));
        assertFalse(RemoteDeviceManager.getInstance().isVoiceRecording());

        // Leaving the screen while recording closes the dialog and ends the recording. A silent
        // microphone sends nothing, so the TV does not end this one.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return 0;
            }
        });
        activity.findViewById(R.id.remote_voice_button).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Pausing, stopping and destroying the activity must close the dialog and end the
        // recording, which this microphone never ends by itself.
        controller.pause().stop().destroy();
        assertFalse(again.isShowing());
        assertTrue(Host.await(() -> !RemoteDeviceManager.getInstance().isVoiceRecording(), 5000));
    }

    @Test
    public void theInputScreenShowsTheTvsText() {
        paired();
        RemoteInputActivity activity = Robolectric.buildActivity(RemoteInputActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.remote_input_edit_text);
        // The input screen fills its field with text the Tv sends after pairing, which arrives
        // asynchronously.
        assertTrue(Host.await(() -> input.getText().toString().equals("hello tv"), 5000));
    }
}
