/*
 * Content provider registered under the MediaStore authority that serves rows tests add for audio,
 * video and images. install clears every row and registers the provider, so it must come before
 * any audio, video or image call in a test. query picks the fixed column list for the URI's path
 * and returns all stored rows for it, ignoring projection, selection and sort order; writes store
 * nothing.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's MediaStore, holding the rows a test adds for its real files.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * The external content URI paths key both maps, so a query matches on path alone.
     */
    private static final String AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath();
    private static final String VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath();
    private static final String IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath();
    /**
     * The row arguments must follow these column orders; MatrixCursor.addRow throws if a row's
     * length differs from its column count.
     */
    private static final Map<String, String[]> columns = Map.of(
            AUDIO, new String[]{"_data", "artist", "_display_name", "duration", "album", "album_id"},
            VIDEO, new String[]{"_data", "title", "duration", "_size", "resolution", "mime_type"},
            IMAGES, new String[]{"_id", "_data", "title", "_size", "mime_type"});
    /**
     * Static so that rows added before the activity queries stay visible to it; cleared only by
     * install.
     */
    private static final Map<String, List<Object[]>> rows = new HashMap<>();

    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * path, artist, display name, duration, album, album id.
     */
    public static void audio(Object... row) {
        rows.computeIfAbsent(AUDIO, k -> new ArrayList<>()).add(row);
    }

    /**
     * path, title, duration, size, resolution, MIME type.
     */
    public static void video(Object... row) {
        rows.computeIfAbsent(VIDEO, k -> new ArrayList<>()).add(row);
    }

    /**
     * id, path, title, size, MIME type.
     */
    public static void image(Object... row) {
        rows.computeIfAbsent(IMAGES, k -> new ArrayList<>()).add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unknown path falls back to the caller's projection and returns no rows.
        MatrixCursor cursor = new MatrixCursor(columns.getOrDefault(uri.getPath(), projection));
        rows.getOrDefault(uri.getPath(), List.of()).forEach(cursor::addRow);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts return null and deletes and updates report 0 rows, leaving the stored rows
        // unchanged.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
