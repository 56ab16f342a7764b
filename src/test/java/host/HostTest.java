package host;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A test of the app on the host, a phone with its storage mounted. Frames come in step with the
 * main thread's clock, as on a phone, so that an endless animation does not keep the main thread
 * busy for ever. The app's state is put back afterwards.
 */
public abstract class HostTest {

    @Before
    public void phone() {
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }
}
