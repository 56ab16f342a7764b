/*
 * Stand-in for the adapter view of the WGallery library (com.wgallery), which no registry serves:
 * a horizontal strip of the adapter's views. setSelection and a tap select a view and fire
 * onItemSelected; a tap also fires onItemClick.
 */
package com.wgallery.us.feras.ecogallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class EcoGalleryAdapterView<T extends Adapter> extends HorizontalScrollView {

    private final LinearLayout strip;
    private T adapter;
    private OnItemClickListener onItemClickListener;
    private OnItemSelectedListener onItemSelectedListener;

    public interface OnItemClickListener {
        void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        /**
         * This stub never calls it, not even when the adapter empties. An AdapterView calls it
         * once its selection goes away.
         */
        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        addView(strip);
    }

    public void setAdapter(T adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                fill();
            }
        });
        fill();
    }

    private void fill() {
        strip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The stub passes no convertView, so each fill builds every view anew, where a gallery
            // recycles them.
            View child = adapter.getView(i, null, strip);
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(position);
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(EcoGalleryAdapterView.this, v, position, adapter.getItemId(position));
                    }
                }
            });
            strip.addView(child);
        }
    }

    public void setSelection(int position) {
        if (position < 0 || position >= strip.getChildCount()) {
            return;
        }
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
        }
        final View selected = strip.getChildAt(position);
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
            }
        });
        // The listener fires at once on every call, even for the position already selected. An
        // AdapterView reports a selection only when it changes.
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, selected, position, adapter.getItemId(position));
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
}
