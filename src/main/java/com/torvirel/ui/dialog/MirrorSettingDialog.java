/*
 * Binds three radio groups in the dialog's layout to cast settings stored through CastUtils:
 * picture quality 0 to 2, resolution 1 or 2, and frame rate 30 or 60. Each group first shows the
 * stored value and then writes back every new choice, so the dialog has no save step.
 */
package com.torvirel.ui.dialog;

import android.content.Context;
import android.widget.RadioGroup;

import com.obbetia.icast.mobile.R;
import com.torvirel.utils.CastUtils;

/**
 * The custom mirror mode: picture quality, resolution and frame rate, each stored as soon as it is
 * chosen.
 */
public class MirrorSettingDialog extends CommomDialog {

    private MirrorSettingDialog(Context context, int layout, OnClickListener listener) {
        super(context, layout, listener);
        // Button ids and values are paired by position, so the two arrays in each call must be the
        // same length.
        check(R.id.pq, new int[]{R.id.low, R.id.middle, R.id.hight}, new int[]{0, 1, 2}, CastUtils.getDisplayQuality(context));
        check(R.id.resolution, new int[]{R.id.fhd, R.id.uhd}, new int[]{1, 2}, CastUtils.getResolution(context));
        check(R.id.frame_rate, new int[]{R.id.fps30, R.id.fps60}, new int[]{30, 60}, CastUtils.getFramerate(context));
    }

    /**
     * Checks the button of the stored value, then stores the value of each button checked.
     */
    private void check(final int groupId, final int[] buttonIds, final int[] values, int stored) {
        RadioGroup group = findViewById(groupId);
        // A stored value that matches no entry leaves the group unchecked; for example, a stored
        // frame rate of 25 checks neither fps30 nor fps60.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == stored) {
                group.check(buttonIds[i]);
            }
        }
        // The listener is attached after the initial check, so showing the stored value does not
        // write it back.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                for (int i = 0; i < buttonIds.length; i++) {
                    if (buttonIds[i] == checkedId) {
                        store(groupId, values[i]);
                    }
                }
            }
        });
    }

    private void store(int groupId, int value) {
        // Any group other than pq and resolution is treated as the frame rate.
        if (groupId == R.id.pq) {
            CastUtils.setDisplayQuality(getContext(), value);
        } else if (groupId == R.id.resolution) {
            CastUtils.setResolution(getContext(), value);
        } else {
            CastUtils.setFramerate(getContext(), value);
        }
    }

    public static class Builder extends CommomDialog.DialogBuilder<MirrorSettingDialog> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public MirrorSettingDialog create() {
            return new MirrorSettingDialog(context, layout, listener);
        }
    }
}
