package com.torvirel.adapter;

import android.content.Context;

/**
 * Thumbnails of the photos being cast.
 */
public class PhotoCastThumbAdapter extends PhotoAdapter {

    public PhotoCastThumbAdapter(Context context) {
        super(context);
    }
}
