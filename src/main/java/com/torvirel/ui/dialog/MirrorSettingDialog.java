package com.torvirel.ui.dialog;

import android.content.Context;
import android.widget.RadioGroup;

import com.obbetia.icast.mobile.R;
import com.torvirel.utils.CastUtils;

import java.util.function.ObjIntConsumer;

/**
 * The custom mirror mode: picture quality, resolution and frame rate, each stored as soon as it is
 * chosen.
 */
public class MirrorSettingDialog extends CommomDialog {

    private MirrorSettingDialog(Context context, int layout, OnClickListener listener) {
        super(context, layout, listener);
        bind(R.id.pq, new int[]{R.id.low, R.id.middle, R.id.hight}, new int[]{0, 1, 2},
                CastUtils.getDisplayQuality(context), CastUtils::setDisplayQuality);
        bind(R.id.resolution, new int[]{R.id.fhd, R.id.uhd}, new int[]{1, 2},
                CastUtils.getResolution(context), CastUtils::setResolution);
        bind(R.id.frame_rate, new int[]{R.id.fps30, R.id.fps60}, new int[]{30, 60},
                CastUtils.getFramerate(context), CastUtils::setFramerate);
    }

    /**
     * Checks the button of the stored value, and stores the value of each button checked.
     */
    private void bind(int groupId, int[] buttonIds, int[] values, int stored, ObjIntConsumer<Context> store) {
        RadioGroup group = findViewById(groupId);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == stored) {
                group.check(buttonIds[i]);
            }
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            for (int i = 0; i < buttonIds.length; i++) {
                if (buttonIds[i] == checkedId) {
                    store.accept(getContext(), values[i]);
                }
            }
        });
    }

    public static class Builder extends CommomDialog.Builder<MirrorSettingDialog> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public MirrorSettingDialog create() {
            return new MirrorSettingDialog(context, layout, listener);
        }
    }
}
