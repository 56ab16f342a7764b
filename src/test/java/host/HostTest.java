package host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * A test of the app on the host: frames come in step with the main thread's clock, as on a phone,
 * so that endless animations end no idle; the app's state is put back afterwards.
 */
public abstract class HostTest {

    @Before
    public void frames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }
}
