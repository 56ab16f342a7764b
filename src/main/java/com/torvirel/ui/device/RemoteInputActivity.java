/*
 * Mirrors a remote device's text field in a local EditText. On launch it copies the caller's text
 * and editor settings, then fetches the remote field's current text on a worker thread and passes
 * it to the main thread through a Handler. After each tap it sends the cursor position to the
 * remote side. An EventBus subscription, registered in onCreate and removed in onDestroy, closes
 * the screen on two event codes. initData assumes initView has already bound inputEditText.
 */
package com.torvirel.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obbetia.icast.mobile.R;
import com.torvirel.base.BaseActivity;
import com.torvirel.entry.MessageEvent;
import com.torvirel.remote.RemoteDeviceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteInputActivity extends BaseActivity {

    /**
     * Intent extra keys: the starting text and the EditorInfo whose IME options, input type and
     * hint the local field copies.
     */
    public static final String INPUT_TEXT = "input_text";
    public static final String INPUT_EDIT_INFO = "input_edit_info";
    /**
     * The Message.what value that setInputEditText sends and handler matches on.
     */
    public static final int MESSAGE_EVENT_INPUTEXT = 0;
    private EditText inputEditText;
    private RemoteDeviceManager remoteDeviceManager;
    /**
     * Bound to the main looper, so delayed runnables posted from the touch listener run on the UI
     * thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_remote_input_layout;
    }

    @Override
    public void initView() {
        inputEditText = findViewById(R.id.remote_input_edit_text);
        inputEditText.setFocusableInTouchMode(true);
        inputEditText.setFocusable(true);
        // Takes focus at once so the field is ready for typing without a first tap.
        inputEditText.requestFocus();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void initData() {
        remoteDeviceManager = RemoteDeviceManager.getInstance();
        Intent intent = getIntent();
        String text = intent.getStringExtra(INPUT_TEXT);
        // When this extra is absent, the field keeps the IME options, input type and hint from its
        // layout.
        EditorInfo info = intent.getParcelableExtra(INPUT_EDIT_INFO);
        inputEditText.setText(text);
        if (null != info) {
            inputEditText.setImeOptions(info.imeOptions);
            inputEditText.setInputType(info.inputType);
            inputEditText.setHint(info.hintText);
        }
        // Called after setText, so a non-empty remote text replaces the intent text when it
        // arrives.
        setInputEditText();
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lifting triggers a sync, not every move event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    inputEditText.requestFocus();
                    // Sync the cursor position to the remote device once the touch has been handled
                    Runnable finishInput = new Runnable() {
                        @Override
                        public void run() {
                            int inputEditTextSelectionStart = inputEditText.getSelectionStart();
                            remoteDeviceManager.setSelection(inputEditTextSelectionStart, inputEditTextSelectionStart);
                            remoteDeviceManager.finishComposingText();
                        }
                    };
                    // The 100 ms delay lets the EditText place its cursor from this touch before
                    // selectionStart is read. Passing start twice sends a collapsed selection, for
                    // example (3, 3).
                    mainHandler.postDelayed(finishInput, 100);

                }
                // Returning false lets the EditText still handle the touch and move its cursor,
                // which the delayed runnable depends on.
                return false;
            }
        });
    }

    /**
     * toggleSoftInput flips the keyboard's visibility, so calling this while the keyboard is
     * already shown hides it.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    /**
     * Returns true as soon as any UnderlineSpan is found in source. Plain text such as "abc" with
     * no spans returns false.
     */
    private boolean inputFilter(CharSequence source) {
        SpannableString spannableString = new SpannableString(source);
        Object[] spans = spannableString.getSpans(0, spannableString.length(), Object.class);
        if (spans != null) {
            for (Object span : spans) {
                if (span instanceof UnderlineSpan) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created with no Looper, so it binds to the thread that builds the activity, the main thread.
     * That is why setInputEditText's worker thread can touch views through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MESSAGE_EVENT_INPUTEXT:
                    // Null or empty remote text is ignored, so the text taken from the intent
                    // stays.
                    if (!TextUtils.isEmpty((CharSequence) msg.obj)) {
                        inputEditText.setText((CharSequence) msg.obj);
                        // Puts the cursor at the end. For "hello" the selection becomes 5.
                        inputEditText.setSelection(inputEditText.getText().length());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void requestPermission() {

    }

    // Fetches the current text from the remote device in the background and shows it in the edit box
    private void setInputEditText() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExtractedTextRequest extractedTextRequest = new ExtractedTextRequest();
                // Runs on the worker thread, so the main thread does not wait on this remote call.
                // A null result sends no message.
                ExtractedText extractedText = remoteDeviceManager.getExtractedText(extractedTextRequest, 0);
                if (extractedText != null) {
                    CharSequence text = extractedText.text;
                    Message msg = new Message();
                    msg.what = MESSAGE_EVENT_INPUTEXT;
                    msg.obj = text;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Both codes close the screen. Any other code is ignored.
        switch (event.what) {
            case 100007:
                finish();
                break;
            case 100008:
                finish();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus stops delivering events to the
        // finished activity.
        EventBus.getDefault().unregister(this);
    }
}
