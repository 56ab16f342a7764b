package com.torvirel.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.entry.MessageEvent;
import com.torvirel.utils.CastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The Mine page: the mirror setting row, which shows the stored mode and opens the settings.
 */
public class UserFragment extends Fragment {

    private static final int[] MODE_NAMES = {R.string.custom_mode, R.string.film_mode, R.string.game_mode};
    private TextView mirrorModeView;

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_layout, container, false);
        mirrorModeView = root.findViewById(R.id.mirror_mode);
        root.findViewById(R.id.mirror_settings_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageEvent messageEvent = new MessageEvent();
                messageEvent.what = 100012;
                EventBus.getDefault().post(messageEvent);
            }
        });
        updateMirrorMode();
        return root;
    }

    /**
     * Each time the page comes on screen, it shows the mode stored meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateMirrorMode();
    }

    /**
     * Shows the stored mirror mode; does nothing before the view exists.
     */
    public void updateMirrorMode() {
        if (mirrorModeView != null) {
            mirrorModeView.setText(MODE_NAMES[CastUtils.getCastMode(SkyPaiApplication.getInstance())]);
        }
    }
}
