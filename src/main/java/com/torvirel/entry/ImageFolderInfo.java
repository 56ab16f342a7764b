package com.torvirel.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of one folder; title is the folder's path.
 */
public class ImageFolderInfo {
    private String title;
    private int count;
    public List<DocumentInfo> imgs = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
