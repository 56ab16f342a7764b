package com.torvirel.entry;

import java.io.Serializable;

/**
 * A local media file. Serializable, so a list of them can travel in an Intent.
 */
public class DocumentInfo implements Serializable {
    public String path;
    public String displayName;
    public String mimeType;
}
