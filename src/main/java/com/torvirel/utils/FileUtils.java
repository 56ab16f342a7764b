/*
 * Reads video, audio and image rows from the shared MediaStore tables, newest first, and turns
 * each kept row into a DocumentInfo subclass, dropping formats outside fixed MIME whitelists.
 * Audio rows also get a cover path from the album table, or else a default JPEG in the external
 * cache that saveDefaultMusicCoverBitmap writes once. getFloder groups the image list held
 * statically by DocumentsActivity into folders by parent path, so that list must be filled first.
 * The rest are stateless helpers for file names, MIME types, URL escaping, image bounds and size
 * labels.
 */
package com.torvirel.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obbetia.icast.mobile.R;
import com.torvirel.entry.AudioDocumentInfo;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.entry.ImageFolderInfo;
import com.torvirel.entry.PhotoDocumentInfo;
import com.torvirel.entry.VideoDocumentInfo;
import com.torvirel.ui.localmedia.doc.DocumentsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Binary units: MEGA is 1,048,576 and GIGA is 1,073,741,824, which still fits in an int, so
     * the size comparisons below promote cleanly to long.
     */
    private static final int KILO = 1024;
    private static final int MEGA = KILO * KILO;
    private static final int GIGA = MEGA * KILO;

    /**
     * 本地的视频文件查询
     */
    public static List<DocumentInfo> getVideos(Context context) {
        // Any exception from the query or cursor is caught below, so the caller gets whatever rows
        // were read before the failure, or an empty list, never an exception.
        List<DocumentInfo> videoInfoList = new ArrayList<>();
        Cursor mCursor = null;
        try {
            // Counts only rows that pass the filter, so each item's index equals its position in
            // the returned list.
            int index = 0;
            mCursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Video.Media.DATE_ADDED + " desc");
            if (mCursor != null) {
                int pathIndex = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int titleIndex = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                int durationIndex = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                int sizeIndex = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                int resolutionIndex = mCursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                int mimeTypeIndex = mCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(pathIndex);
                    String duration = mCursor.getString(durationIndex);
                    String mimeType = mCursor.getString(mimeTypeIndex);
                    // The filter checks the MIME type MediaStore reports, but the stored mimeType
                    // comes from the file extension, so the two can differ. A row with no
                    // MediaStore type is skipped.
                    if (mimeType == null || !isMediaSupport(mimeType) || TextUtils.isEmpty(duration)) {
                        continue;
                    }
                    String displayName = mCursor.getString(titleIndex);

                    long size = mCursor.getLong(sizeIndex);
                    mCursor.getString(resolutionIndex);
                    File mFile = new File(path);
                    VideoDocumentInfo mVideo = new VideoDocumentInfo();
                    mVideo.path = path;
                    mVideo.displayName = displayName;
                    mVideo.duration = duration;
                    mVideo.size = size;
                    // The stored type is derived from the path's extension via getTypeForName, not
                    // from the MediaStore column used in the filter above.
                    mVideo.mimeType = getTypeForFile(mFile);
                    mVideo.index = index;
                    videoInfoList.add(mVideo);
                    index ++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return videoInfoList;
    }

    /**
     * 得到文件扩展名
     */
    public static String getExtFromFilename(String filename) {
        // Uses the last dot, so "clip.final.mp4" gives "mp4"; no dot gives "" and a trailing dot
        // such as "name." also gives "".
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            return filename.substring(dotPosition + 1, filename.length());
        }
        return "";
    }

    /**
     * 得到文件名
     */
    public static String getNameFromFilename(String filename) {
        // Keeps everything before the last dot, so "a.b.mp4" gives "a.b"; a name with no dot
        // yields "" rather than the whole name.
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            return filename.substring(0, dotPosition);
        }
        return "";
    }

    public static String getTypeForFile(File file) {
        // Directories get the DocumentsContract directory type without looking at their name.
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        } else {
            return getTypeForName(file.getName());
        }
    }

    private static boolean isAudioSupport(String mimeType) {

        // Exact, case-sensitive comparison against the values getTypeForName produces from
        // extensions.
        return (mimeType.equals("audio/flac")
                || mimeType.equals("audio/mpeg")
                || mimeType.equals("audio/x-mpeg")
                || mimeType.equals("audio/ogg")
                || mimeType.equals("audio/x-wav"));

    }

    private static boolean isMediaSupport(String mimeType) {

        // Compared against the MediaStore MIME column, not an extension-derived type.
        return (mimeType.equals("video/mp4")
                || mimeType.equals("video/wav")
                || mimeType.equals("video/webm")
                || mimeType.equals("video/mp2t"));

    }

    /**
     * 本地的音频文件查询
     */
    public static List<DocumentInfo> getAudios(Context context) {
        List<DocumentInfo> audioList = new ArrayList<>();
        Cursor mCursor = null;
        try {
            // Sorted by DATE_ADDED descending, so the newest tracks come first; errors are
            // swallowed as in getVideos.
            mCursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.DATE_ADDED + " desc");
            if (mCursor != null) {
                int index = 0;
                int pathIndex = mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int nameIndex = mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int displayNameIndex = mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int durationIndex = mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int albumIndex = mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int albumIdIndex = mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(pathIndex);
                    String duration = mCursor.getString(durationIndex);
                    File file = new File(path);
                    // Unlike getVideos, the whitelist is checked against the type derived from the
                    // file extension, so a "song.MP3" path maps to "audio/mpeg" and passes.
                    String mimeType = getTypeForFile(file);
                    if (TextUtils.isEmpty(duration) || !isAudioSupport(mimeType)) {
                        continue;
                    }
                    String displayName = mCursor.getString(displayNameIndex);
                    String artist = mCursor.getString(nameIndex);
                    String album = mCursor.getString(albumIndex);
                    int albumId = mCursor.getInt(albumIdIndex);
                    // Runs one extra album query per kept track.
                    String dir = getCover(context, albumId);

                    AudioDocumentInfo audio = new AudioDocumentInfo();
                    audio.path = path;
                    audio.displayName = displayName;
                    audio.artist = artist;
                    audio.album = album;
                    audio.index = index;
                    audio.duration = duration;
                    audio.cover = dir;
                    audio.mimeType = mimeType;
                    audioList.add(audio);

                    Log.i(TAG, "name = " + displayName + "  audio type = " + audio.mimeType);
                    index ++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return audioList;
    }

    private static String getCover(Context context, int albumId) {
        // A negative id skips the lookup and points at the shared default cover that
        // saveDefaultMusicCoverBitmap creates.
        if (albumId < 0) {
            return context.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/audio_default_cover.jpg";
        }
        String[] cols = new String[]{
                "album_art"
        };
        ContentResolver res = context.getContentResolver();
        Uri uri = Uri.parse("content://media/external/audio/albums/" + Integer.toString(albumId));
        Cursor c = res.query(uri, cols, null, null, null);
        String path = null;
        // Only the first row's album_art is read; an empty result or a null column falls through
        // to the default cover path below.
        if (c.getCount() > 0 && c.getColumnCount() > 0) {
            c.moveToNext();
            path = c.getString(0);
        }
        c.close();
        if (path == null) {
            path = context.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/audio_default_cover.jpg";
        }
        return path;
    }

    /**
     * 得到mime类型
     */
    public static String getTypeForName(String name) {
        final int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0) {
            // Only the text after the last dot is used, lowercased, so "archive.TAR.GZ" looks up
            // "gz"; a name without a dot or with an unknown extension gets the generic binary
            // type.
            final String extension = name.substring(lastDot + 1).toLowerCase();
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    /**
     * URL 关键字转换
     */
    public static String urlReplace(String url) {
        // "%" must be escaped first; otherwise the "%26" produced for "&" would become "%2526".
        // Example: "a&b%" becomes "a&b%25", then "a%26b%25".
        url = url.replace("%", "%25");
        url = url.replace("&", "%26");
        url = url.replace("#", "%23");
        url = url.replace("!", "%21");
        url = url.replace("@", "%40");
        url = url.replace("(", "%28");
        url = url.replace(")", "%29");
        return url;
    }

    /**
     * URL 关键字恢复
     */
    public static String urlReduction(String url) {
        // Example: "a%26b%25" becomes "a&b%25", then "a&b%", the inverse of urlReplace; "%2526"
        // has no "%26" match, so it only turns into the literal "%26" in the final step.
        url = url.replace("%26", "&");
        url = url.replace("%23", "#");
        url = url.replace("%21", "!");
        url = url.replace("%40", "@");
        url = url.replace("%28", "(");
        url = url.replace("%29", ")");
        // "%25" 最后恢复，避免把原本的 "%xx" 文本误还原
        url = url.replace("%25", "%");
        return url;
    }

    /**
     * 只对宽高超过7680*4320的设置为超标图片
     *
     * @param photoPath 图片路径
     */
    public static boolean isOversizedPhoto(final String photoPath) {
        // An empty or null path is treated as not oversized without touching the file.
        if (TextUtils.isEmpty(photoPath)) {
            return false;
        }
        BitmapFactory.Options options = getSmallBitmap(photoPath);
        if (options != null) {
            // Both dimensions must exceed the 8K limits in either orientation: 8000x5000 and
            // 5000x8000 are oversized, but 8000x4000 is not; an unreadable file leaves the bounds
            // too small to qualify.
            if ((options.outWidth > 7680 && options.outHeight > 4320)
                    || (options.outWidth > 4320 && options.outHeight > 7680)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取照片的分辨率
     */
    public static BitmapFactory.Options getSmallBitmap(String path) {
        // 设置 inJustDecodeBounds = true，decodeFile() 时不读取图片数据，只读取图片头信息
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With bounds-only decoding no pixels are allocated and the returned bitmap is null; the
        // result lives in opts.outWidth and opts.outHeight.
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        Log.i(TAG, "bitmap --> " + bitmap);
        return opts;
    }

    public static String convertToHumanReadableSize(Context context, long size) {
        // Zero yields an empty label; a negative size falls into the bytes branch.
        if (size == 0) {
            return "";
        } else if (size < KILO) {
            return context.getString(R.string.bytes, String.valueOf(size));
        } else if (size < MEGA) {
            // Integer division truncates: 1,536 bytes shows as "1" kilobyte and 1,572,864 as "1"
            // megabyte.
            return context.getString(R.string.kilobytes, String.valueOf(size / KILO));
        } else if (size < GIGA) {
            return context.getString(R.string.megabytes, String.valueOf(size / MEGA));
        }else {
            // Only gigabytes keep one optional decimal: 2,684,354,560 bytes is 2.5 GiB and shows
            // "2.5", while exactly 1 GiB shows "1".
            return context.getString(R.string.gigabytes, new DecimalFormat("0.#").format(size / (float)GIGA));
        }
    }

    /**
     * 把默认封面图片保存在应用的缓存地址，已存在时不再保存
     * @param bitmap 传进的bitmap
     * @param context context
     */
    public static void saveDefaultMusicCoverBitmap(Bitmap bitmap,Context context){
        // Same path getCover falls back to, so audio items can point at this file before it
        // exists.
        String dir = context.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/audio_default_cover.jpg";
        File file = new File(dir);
        // The check means the first saved bitmap stays; later calls with a different bitmap do
        // nothing.
        if (!file.exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 is the maximum JPEG quality; write failures are only logged, leaving
                // the cover file absent or partial.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (FileNotFoundException e) {
                Log.i(TAG, e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.i(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     *得到图片集
     */
    public static List<ImageFolderInfo> getFloder() {
        //按父路径对图片分组
        List<ImageFolderInfo> mImageFloders = new ArrayList<>();
        // Iterates the static list from DocumentsActivity, so the result reflects whatever that
        // list holds at call time.
        for (int i =0; i<DocumentsActivity.documentInfoList.size();i++) {
            String path = DocumentsActivity.documentInfoList.get(i).path;

            //获取该图片的父路径名
            int lastIndexOf = path.lastIndexOf("/");
            String folderPath = path.substring(0, lastIndexOf);
            //父路径对应的图片集不存在时新建
            if (!isExistFloder(DocumentsActivity.documentInfoList.get(i), mImageFloders)) {
                ImageFolderInfo imageFloder = new ImageFolderInfo();
                imageFloder.setTitle(folderPath);
                imageFloder.imgs.add(DocumentsActivity.documentInfoList.get(i));
                // The count is raised together with each add so it tracks the images appended
                // here.
                imageFloder.setCount(imageFloder.getCount() + 1);
                mImageFloders.add(imageFloder);
            }
        }
        Log.i("test1", "mImageFloders size = " + mImageFloders.size());
        return mImageFloders;
    }

    private static boolean isExistFloder(DocumentInfo documentInfo, List<ImageFolderInfo> mImageFolders) {
        String path = documentInfo.path;

        //获取该图片的父路径名
        int lastIndexOf = path.lastIndexOf("/");
        String folderPath = path.substring(0, lastIndexOf);
        //判断所有父路径名中是否包含该图片的父路径
        boolean isExist = false;
        // Does not stop at the first match; since getFloder creates at most one folder per title,
        // at most one entry matches.
        for (int j = 0; j < mImageFolders.size(); j++) {
            if (mImageFolders.get(j).getTitle().equals(folderPath)) {
                mImageFolders.get(j).imgs.add(documentInfo);
                mImageFolders.get(j).setCount(mImageFolders.get(j).getCount() + 1);
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * 本地的图片文件查询
     */
    public static List<DocumentInfo> getPhotos(Context context) {
        List<DocumentInfo> imageLoaderInfoList = new ArrayList<>();
        String state = Environment.getExternalStorageState();
        // Unlike the other queries, this returns null rather than an empty list when storage is
        // not mounted, so callers must handle both.
        if(!state.equals(Environment.MEDIA_MOUNTED)){
            return null;
        }
        Cursor mCursor = null;
        try {
            mCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Images.Media.DATE_ADDED + " desc");
            if (mCursor != null) {
                // The row _ID is kept as the item's id; unlike videos and audio, no MIME or
                // duration filter is applied and no index is assigned.
                int index = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
                int pathIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int nameIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                int sizeIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int mimeTypeIndex = mCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(pathIndex);
                    String displayName = mCursor.getString(nameIndex);
                    String mimeType = mCursor.getString(mimeTypeIndex);
                    Long id = mCursor.getLong(index);
                    long size = mCursor.getLong(sizeIndex);
                    PhotoDocumentInfo photoDocumentInfo = new PhotoDocumentInfo();
                    photoDocumentInfo.id = id;
                    photoDocumentInfo.displayName = displayName;
                    photoDocumentInfo.mimeType = mimeType;
                    photoDocumentInfo.size = size;
                    photoDocumentInfo.path = path;
                    imageLoaderInfoList.add(photoDocumentInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return imageLoaderInfoList;
    }
}
