/*
 * Shows photos in CastPhotoPlayActivity and checks how its banner, thumbnail gallery, auto play
 * and TV pushes work together. The player reads its photos from a static list that play() fills
 * before building the activity at index 0. Timing tests move the main looper's virtual clock
 * instead of sleeping, so the 3 s auto-play steps and the thumbnail hold run at once. Only the
 * push test starts a TV; the others connect a renderer object or none.
 */
package com.torvirel.ui.localmedia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.entry.PhotoDocumentInfo;
import com.wgallery.android.WGallery;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnPageChangeListener;

import host.Host;
import host.HostTest;
import host.Tv;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastPhotoTest extends HostTest {

    private static List<DocumentInfo> photos(int count) throws Exception {
        List<DocumentInfo> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Photo i is 1000 × (i + 1) bytes, so the TV's "fetched N bytes" line names the photo.
            // Photo 1 has a space and an accented letter in its name, so its URL must be encoded.
            File file = new File(Host.app().getExternalFilesDir(null), (i == 1 ? "camp fire é" : "photo") + i + ".jpg");
            Files.write(file.toPath(), new byte[1000 * (i + 1)]);
            PhotoDocumentInfo photo = new PhotoDocumentInfo();
            photo.path = file.getPath();
            photos.add(photo);
        }
        return photos;
    }

    private static CastPhotoPlayActivity play(List<DocumentInfo> photos) {
        CastPhotoPlayActivity.photoDocumentInfos.addAll(photos);
        Intent intent = new Intent(Host.app(), CastPhotoPlayActivity.class).putExtra(CastPhotoPlayActivity.CAST_INDEX, 0);
        CastPhotoPlayActivity activity = Robolectric.buildActivity(CastPhotoPlayActivity.class, intent).setup().get();
        // Runs the main looper for 100 ms so the first page is set up before the test acts.
        Host.run(100);
        return activity;
    }

    private static Banner<?, ?> banner(CastPhotoPlayActivity activity) {
        return activity.findViewById(R.id.photo_banner_view);
    }

    private static int autoPlayImage(CastPhotoPlayActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.photo_auto_play)).getDrawable()).getCreatedFromResId();
    }

    private static void seconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void eachPageShownGoesToTheTv() throws Exception {
        try (Tv tv = Tv.start()) {
            Host.connectTv();
            CastPhotoPlayActivity activity = play(photos(3));

            // Each page the banner moves to is pushed to the TV: the 1000-, 2000- and 3000-byte
            // files in turn.
            assertTrue(Host.await(() -> tv.printed("fetched 1000 bytes") != null, 10000));
            banner(activity).setCurrentItem(1);
            assertTrue(Host.await(() -> tv.printed("fetched 2000 bytes") != null, 10000));
            banner(activity).setCurrentItem(2);
            assertTrue(Host.await(() -> tv.printed("fetched 3000 bytes") != null, 10000));
        }
    }

    @Test
    public void autoPlayStepsToTheLastPhotoAndStops() throws Exception {
        DeviceControllerManager.getInstance().connect(Host.renderer("Bedroom TV", "Obbetia"));
        CastPhotoPlayActivity activity = play(photos(3));

        // Starting auto play swaps the button to the pause drawable. From then on the banner steps
        // one page every 3 s.
        activity.findViewById(R.id.photo_auto_play).performClick();
        assertEquals(R.drawable.image_pause, autoPlayImage(activity));
        seconds(3);
        assertEquals(1, banner(activity).getCurrentItem());
        assertTrue(CastPhotoPlayActivity.isAutoPlay);
        seconds(3);
        assertEquals(2, banner(activity).getCurrentItem());
        // Reaching the last of three photos turns auto play off and restores the play drawable,
        // and six more seconds leave the banner on page 2.
        assertFalse(CastPhotoPlayActivity.isAutoPlay);
        assertEquals(R.drawable.image_play, autoPlayImage(activity));
        seconds(6);
        assertEquals(2, banner(activity).getCurrentItem());
    }

    @Test
    public void aThumbnailHeldASecondMovesTheBannerOnce() throws Exception {
        CastPhotoPlayActivity activity = play(photos(3));
        // The clock is moved first so that setup's own page changes are over before the listener
        // begins counting.
        seconds(2);
        // A one-element array, because the anonymous listener can only change a captured variable
        // through a final reference.
        int[] moves = {0};
        banner(activity).addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                moves[0]++;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        WGallery gallery = activity.findViewById(R.id.photo_gallery_thumb);

        gallery.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The second selection comes 500 ms after the first, so only the held selection 2 moves
        // the banner, and that counts one page change, not two.
        gallery.setSelection(2);
        seconds(2);
        assertEquals(2, banner(activity).getCurrentItem());
        assertEquals(1, moves[0]);
    }

    @Test
    public void aTapOnAThumbnailEndsAutoPlay() throws Exception {
        CastPhotoPlayActivity activity = play(photos(3));
        activity.findViewById(R.id.photo_auto_play).performClick();
        assertTrue(CastPhotoPlayActivity.isAutoPlay);

        WGallery gallery = activity.findViewById(R.id.photo_gallery_thumb);
        ((LinearLayout) gallery.getChildAt(0)).getChildAt(1).performClick();
        assertFalse(CastPhotoPlayActivity.isAutoPlay);
        assertEquals(R.drawable.image_play, autoPlayImage(activity));
    }

    @Test
    public void aFailedPushSaysSo() throws Exception {
        CastPhotoPlayActivity activity = play(photos(2));
        // No TV is started here, so pushing the second page fails and a load_failed toast is
        // shown.
        banner(activity).setCurrentItem(1);
        assertTrue(Host.await(() -> activity.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
