/*
 * Shows a modal dialog that collects a pairing code and reports it to a registered listener.
 * onCreateView inflates the layout and sends taps on the cancel image and done button to onClick
 * and keyboard actions from the code view to onEditorAction. It then focuses the code view and
 * forces the soft keyboard open. Confirming through the button or the keyboard's done key passes
 * the typed text on, and cancelling reports only the cancellation. setListener has to be called
 * before the user acts, because with no listener the result is dropped.
 */
package com.torvirel.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obbetia.icast.mobile.R;

public class DevicePairingRequiredDialog extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private TextView requiredButton;

    private ImageView cancelImageView;

    private IActionDoneListener listener;

    private DevicePairingCodeView devicePairingCodeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The transparent window lets the layout draw its own background, and outside touches
        // cannot close the dialog.
        setBackgroundTransparent();
        getDialog().setCanceledOnTouchOutside(false);
        View relativeLayout = LayoutInflater.from(getContext())
                .inflate(R.layout.device_pairing_required_dialog_layout, null);
        initView(relativeLayout);
        return relativeLayout;
    }

    private void initView(View layout) {
        cancelImageView = layout.findViewById(R.id.dialog_cancel_button);
        requiredButton = layout.findViewById(R.id.dialog_done_button);
        devicePairingCodeView = layout.findViewById(R.id.device_pairing_code_view);
        devicePairingCodeView.setOnEditorActionListener(this);
        devicePairingCodeView.setFocusable(true);
        devicePairingCodeView.setFocusableInTouchMode(true);
        // Focus is requested before showKeyboard so that the forced keyboard types into the code
        // view.
        devicePairingCodeView.requestFocus();
        cancelImageView.setOnClickListener(this);
        requiredButton.setOnClickListener(this);
        showKeyboard();
    }

    private void setBackgroundTransparent() {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setListener(IActionDoneListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Cancel dismisses before notifying, and the listener receives no text.
        if (id == R.id.dialog_cancel_button) {
            hideKeyboard();
            dismiss();
            if (listener != null) {
                listener.onPairingRequireCancel();
            }
        } else if (id == R.id.dialog_done_button) {
            // The text is read before dismiss, while the view still exists; it may be empty.
            if (listener != null) {
                listener.onPairingRequiredDialogDoneClick(devicePairingCodeView.getText().toString());
            }
            hideKeyboard();
            dismiss();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the done action is handled, but returning true consumes every editor action, so
        // other actions do nothing.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                if (listener != null) {
                    listener.onPairingRequiredDialogDoneClick(devicePairingCodeView.getText().toString());
                }
                hideKeyboard();
                dismiss();
                break;
        }
        return true;
    }

    /**
     * 显示键盘
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why every exit
        // path calls hideKeyboard.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(devicePairingCodeView.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Covers dismissals that bypass the click and editor handlers.
        hideKeyboard();
    }

    public interface IActionDoneListener {
        void onPairingRequiredDialogDoneClick(String extraText);
        void onPairingRequireCancel();
    }
}
