/*
 * Builds and shows a dialog that the back button and outside touches cannot close, and returns it,
 * so only the caller can dismiss it.
 */
package com.torvirel.ui.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.obbetia.icast.mobile.R;

/**
 * The waiting dialog while mirroring starts.
 */
public class LocalResourcePushLoading {

    public Dialog showMirrorLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_mirror_loading);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
