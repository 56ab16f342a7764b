/*
 * Stand-in for the gallery view of the WGallery library (com.wgallery), which no registry serves:
 * see EcoGalleryAdapterView.
 */
package com.wgallery.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

import com.wgallery.us.feras.ecogallery.EcoGalleryAdapterView;

public class WGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

    public WGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
