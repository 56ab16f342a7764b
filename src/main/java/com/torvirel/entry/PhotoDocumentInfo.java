/*
 * A photo file, with its numeric id and its size.
 */
package com.torvirel.entry;

public class PhotoDocumentInfo extends DocumentInfo {
    public Long id;
    public long size;
}
