/*
 * A base dialog that shows a given layout in the app's Dialog style and wires that layout's
 * ok_btn. Subclasses add their own setup in their constructors. The generic DialogBuilder collects
 * the layout and the listener, and each subclass's Builder only supplies create, so the same
 * chained calls build any dialog type.
 */
package com.torvirel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.obbetia.icast.mobile.R;

/**
 * A dialog of the given layout; its button ok_btn calls the listener, or closes the dialog when
 * there is none.
 */
public class CommomDialog extends Dialog {

    public interface OnClickListener {
        void onClick();
    }

    /**
     * The layout must contain a view with id ok_btn; otherwise findViewById returns null and this
     * constructor throws.
     */
    protected CommomDialog(Context context, int layout, final OnClickListener listener) {
        super(context, R.style.Dialog);
        setContentView(layout);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set the dialog stays open, so closing it is up to the listener.
                if (listener != null) {
                    listener.onClick();
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Each type of dialog makes its own in create.
     */
    public abstract static class DialogBuilder<D extends CommomDialog> {
        protected final Context context;
        /**
         * Zero until setLayout is called; create passes it on unchanged to setContentView.
         */
        protected int layout;
        protected OnClickListener listener;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Returns the builder typed by D, so calls chain and create still yields the subclass.
         */
        public DialogBuilder<D> setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public DialogBuilder<D> setOnClickListener(OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public abstract D create();
    }

    public static class Builder extends DialogBuilder<CommomDialog> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public CommomDialog create() {
            return new CommomDialog(context, layout, listener);
        }
    }
}
