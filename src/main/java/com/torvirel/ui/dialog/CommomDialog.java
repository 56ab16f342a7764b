package com.torvirel.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.obbetia.icast.mobile.R;

/**
 * A dialog of the given layout; its button ok_btn calls the listener, or closes the dialog when
 * there is none.
 */
public class CommomDialog extends Dialog {

    public interface OnClickListener {
        void onClick();
    }

    protected CommomDialog(Context context, int layout, OnClickListener listener) {
        super(context, R.style.Dialog);
        setContentView(layout);
        findViewById(R.id.ok_btn).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick();
            } else {
                dismiss();
            }
        });
    }

    public static class Builder<D extends CommomDialog> {
        protected final Context context;
        protected int layout;
        protected OnClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder<D> setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder<D> setOnClickListener(OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        @SuppressWarnings("unchecked")
        public D create() {
            return (D) new CommomDialog(context, layout, listener);
        }
    }
}
