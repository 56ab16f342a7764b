package com.torvirel.entry;

public class AudioDocumentInfo extends DocumentInfo {
    public int index;
    /**
     * Milliseconds, as MediaStore gives it.
     */
    public String duration;
    public String artist;
    public String album;
    /**
     * Path of the album art, or of the default cover.
     */
    public String cover;
}
