/*
 * Checks the local-media browser against a fake media store: the audio, video and photo lists, the
 * folder picker for photos, closing on a device disconnect, and the file helper's storage and size
 * rules. Each test first registers entries with FakeMediaStore that point at real files written
 * under the app's external files directory. It then opens DocumentsActivity for one document type
 * and waits for the list to lay out before reading rows.
 */
package com.torvirel.ui.localmedia.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.icast.mobile.R;
import com.torvirel.bean.DeviceDisconnectMsg;
import com.torvirel.ui.localmedia.play.CastPhotoPlayActivity;
import com.torvirel.utils.FileUtils;

import host.FakeMediaStore;
import host.Host;
import host.HostTest;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends HostTest {

    private File media;

    @Before
    public void mediaStore() {
        FakeMediaStore.install();
        // The fake store is installed before any file path is built, so the entries each test adds
        // start from an empty store.
        media = Host.app().getExternalFilesDir(null);
    }

    /**
     * Writes a file of `size` zero bytes under the media directory, creating parent folders such
     * as "Music" first, and returns its full path for the store entry.
     */
    private String file(String name, int size) throws Exception {
        File file = new File(media, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file.getPath();
    }

    /**
     * Runs the activity through create, start and resume with the type extra, so it has loaded its
     * list when this returns.
     */
    private static DocumentsActivity open(int docType) {
        Intent intent = new Intent(Host.app(), DocumentsActivity.class).putExtra(DocumentsActivity.DOC_TYPE, docType);
        return Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
    }

    private static RecyclerView list(DocumentsActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.documents_list);
        // Waits for both the adapter count and the laid-out child count, because the tests read
        // rows with getChildAt, which is empty until layout has run.
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count, 5000));
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void theMusicListShowsTheSupportedSongs() throws Exception {
        // The duration is in milliseconds: 185000 ms is 185 s, which is 3 min 5 s and is shown as
        // "03:05".
        FakeMediaStore.audio(file("Music/song.mp3", 2000), "Singer", "song.mp3", "185000", "Album", 1);
        // Of the four entries, the test expects the ".txt" file and the ".mp3" with an empty
        // duration to be left out, leaving two rows in insertion order.
        FakeMediaStore.audio(file("Music/notes.txt", 10), "Singer", "notes.txt", "1000", "Album", 1);
        FakeMediaStore.audio(file("Music/silent.mp3", 10), "Singer", "silent.mp3", "", "Album", 1);
        FakeMediaStore.audio(file("Music/tune.flac", 3000), "Band", "tune.flac", "60000", "Album", 2);

        RecyclerView list = list(open(DocumentsActivity.DOC_AUDIO_TYPE), 2);
        assertEquals("song.mp3", text(list, 0, R.id.audio_title));
        assertEquals("Singer", text(list, 0, R.id.audio_singer));
        assertEquals("03:05", text(list, 0, R.id.audio_duration));
        assertEquals("tune.flac", text(list, 1, R.id.audio_title));
    }

    @Test
    public void theVideoGridShowsTheSupportedVideos() throws Exception {
        // The test expects only "trip" to be listed: the entry with a null MIME type and the AVI
        // entry are both dropped.
        FakeMediaStore.video(file("Movies/untyped.mp4", 1000), "untyped", "5000", 1000, "640x480", null);
        FakeMediaStore.video(file("Movies/trip.mp4", 3 * 1024 * 1024), "trip", "65000", 3 * 1024 * 1024, "1920x1080", "video/mp4");
        FakeMediaStore.video(file("Movies/old.avi", 1000), "old", "5000", 1000, "640x480", "video/x-msvideo");

        RecyclerView list = list(open(DocumentsActivity.DOC_VIDEO_TYPE), 1);
        assertEquals("trip", text(list, 0, R.id.video_title_tv));
        assertEquals("01:05", text(list, 0, R.id.video_duration_tv));
        // The file is 3 × 1024 × 1024 bytes, so the size shows as exactly "3 MB", and 65000 ms
        // shows as "01:05".
        assertEquals("3 MB", text(list, 0, R.id.video_size_tv));
    }

    @Test
    public void thePhotoGridOpensThePhotoPlayer() throws Exception {
        FakeMediaStore.image(1L, file("DCIM/a.jpg", 100), "a", 100L, "image/jpeg");
        FakeMediaStore.image(2L, file("DCIM/b.jpg", 100), "b", 100L, "image/jpeg");
        DocumentsActivity activity = open(DocumentsActivity.DOC_PHOTO_TYPE);

        // Clicking the second row must start the photo player at index 1, with the whole grid
        // placed in the player's static list.
        list(activity, 2).getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CastPhotoPlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(CastPhotoPlayActivity.CAST_INDEX, 0));
        assertEquals(2, CastPhotoPlayActivity.photoDocumentInfos.size());
    }

    @Test
    public void aFolderShowsOnlyItsPhotos() throws Exception {
        FakeMediaStore.image(1L, file("DCIM/a.jpg", 100), "a", 100L, "image/jpeg");
        FakeMediaStore.image(2L, file("Pictures/b.jpg", 100), "b", 100L, "image/jpeg");
        FakeMediaStore.image(3L, file("DCIM/c.jpg", 100), "c", 100L, "image/jpeg");
        DocumentsActivity photos = open(DocumentsActivity.DOC_PHOTO_TYPE);
        list(photos, 3);

        // The header menu starts the folder picker; the test builds that activity itself from the
        // intent the photo list started.
        photos.findViewById(R.id.header_menu).performClick();
        PhotoFoldersActivity folders = Robolectric.buildActivity(PhotoFoldersActivity.class,
                shadowOf(photos).getNextStartedActivity()).setup().get();
        RecyclerView folderList = folders.findViewById(R.id.folder_recyclerview);
        // Three photos in two directories give two folder rows; DCIM holds two of them and is
        // listed first.
        assertTrue(Host.await(() -> folderList.getChildCount() == 2, 5000));
        assertEquals("DCIM", ((TextView) folderList.getChildAt(0).findViewById(R.id.filename)).getText().toString());
        assertEquals("2", ((TextView) folderList.getChildAt(0).findViewById(R.id.num)).getText().toString());

        folderList.getChildAt(0).performClick();
        DocumentsActivity folder = Robolectric.buildActivity(DocumentsActivity.class,
                shadowOf(folders).getNextStartedActivity()).setup().get();
        list(folder, 2);
        // Opening the DCIM folder leaves only its two photos in the folder activity's static list,
        // in the order they were added.
        assertTrue(PhotoFoldersActivity.mImgs.get(0).path.endsWith("DCIM/a.jpg"));
        assertTrue(PhotoFoldersActivity.mImgs.get(1).path.endsWith("DCIM/c.jpg"));
    }

    @Test
    public void aDisconnectClosesTheList() {
        DocumentsActivity activity = open(DocumentsActivity.DOC_AUDIO_TYPE);
        // The activity listens on the default EventBus, so a posted disconnect message finishes
        // it.
        EventBus.getDefault().post(new DeviceDisconnectMsg());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photosNeedMountedStorage() throws Exception {
        FakeMediaStore.image(1L, file("DCIM/a.jpg", 100), "a", 100L, "image/jpeg");
        // With the storage state set to unmounted, getPhotos returns null even though the store
        // holds a photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(FileUtils.getPhotos(Host.app()));
    }

    @Test
    public void sizesStepUpByUnit() {
        // Zero bytes gives an empty string. 1536 bytes is 1.5 KB but shows "1 KB", while 3 × 512
        // MiB is 1536 MiB and shows "1.5 GB", so only the GB step keeps a decimal here.
        assertEquals("", FileUtils.convertToHumanReadableSize(Host.app(), 0));
        assertEquals("512 B", FileUtils.convertToHumanReadableSize(Host.app(), 512));
        assertEquals("1 KB", FileUtils.convertToHumanReadableSize(Host.app(), 1536));
        assertEquals("5 MB", FileUtils.convertToHumanReadableSize(Host.app(), 5L * 1024 * 1024 + 1));
        assertEquals("1.5 GB", FileUtils.convertToHumanReadableSize(Host.app(), 3L * 512 * 1024 * 1024));
    }
}
