package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;
import com.torvirel.ui.main.MainActivity;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.jupnp.model.meta.RemoteDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher icon does, on a phone with Wi-Fi: run with
 * mvn -o -q test -Dtest=AppLauncher (inside the network namespace where the TV stand-in runs).
 * It prints the page shown and the TVs found, and draws the screen to target/screen.png.
 * -Dapp.seconds sets how long the app runs (10 by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppLauncher extends HostTest {

    @Test
    public void launch() throws Exception {
        Host.wifiOn("HomeWifi");
        Host.startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(Long.getLong("app.seconds", 10) * 1000);
        ViewPager2 pager = activity.findViewById(R.id.pager);
        System.out.println("Page shown: " + pager.getCurrentItem() + " of " + pager.getAdapter().getItemCount()
                + " (" + (activity.findViewById(R.id.main_left_selected).getVisibility() == View.VISIBLE ? "Home" : "other") + ")");
        System.out.println("Permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission() == null
                ? new String[0] : shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        for (RemoteDevice device : DeviceControllerManager.getInstance().getRenderers()) {
            System.out.println("TV found: " + device.getDetails().getFriendlyName() + " at "
                    + device.getIdentity().getDescriptorURL().getHost());
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
