/*
 * Adds no behaviour to CommomDialog. Its private constructor makes its Builder the only way to
 * create one, so the layout and listener always come from the builder.
 */
package com.torvirel.ui.dialog;

import android.content.Context;

/**
 * Asks whether to stop mirroring; its button stops it.
 */
public class MirrorExitDialog extends CommomDialog {

    private MirrorExitDialog(Context context, int layout, OnClickListener listener) {
        super(context, layout, listener);
    }

    public static class Builder extends CommomDialog.DialogBuilder<MirrorExitDialog> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public MirrorExitDialog create() {
            return new MirrorExitDialog(context, layout, listener);
        }
    }
}
