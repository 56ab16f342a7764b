package com.torvirel.entry;

public class VideoDocumentInfo extends DocumentInfo {
    public int index;
    /**
     * Milliseconds, as MediaStore gives it.
     */
    public String duration;
    public long size;
}
