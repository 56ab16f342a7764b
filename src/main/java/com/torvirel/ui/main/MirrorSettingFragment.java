/*
 * Shows three mirror-mode choices (game, film and custom) and keeps the chosen one both
 * highlighted on screen and stored through CastUtils. onCreateView reads the stored mode and marks
 * the matching view as selected. Each click updates the selection and writes the new mode, and the
 * custom choice also opens a dialog built from the custom-mode layout. The mode values are 2 for
 * game, 1 for film and 0 for custom, used the same way in setCastModeSelect and onClick.
 */
package com.torvirel.ui.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.ui.dialog.MirrorSettingDialog;
import com.torvirel.utils.CastUtils;

public class MirrorSettingFragment extends Fragment implements View.OnClickListener{
    private static String TAG = "MirrorSettingFragment";

    private TextView gameModeView,filmModeView,customModeView;

    /**
     * Kept as a field so the dialog's own button handler can dismiss it, and cleared to null once
     * it has been dismissed.
     */
    private MirrorSettingDialog settingDialog = null;

    public static MirrorSettingFragment newInstance(){
        return new MirrorSettingFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_mirror_setting,
                container, false);

        gameModeView = view.findViewById(R.id.game_mode);
        gameModeView.setOnClickListener(this);

        filmModeView = view.findViewById(R.id.film_mode);
        filmModeView.setOnClickListener(this);

        customModeView = view.findViewById(R.id.custom_mode);
        customModeView.setOnClickListener(this);

        // Runs only after all three views are found, because setCastModeSelect touches each of
        // them. A stored value outside 0 to 2 leaves none of the views selected.
        int mirrorMode = CastUtils.getCastMode(SkyPaiApplication.getInstance());
        setCastModeSelect(mirrorMode);

        return view;
    }

    /**
     * Modes 0, 1 and 2 each leave exactly one view selected. Any other value, for example 3,
     * changes nothing and keeps whatever selection the views already had.
     */
    private void setCastModeSelect(int mode){
        if(mode == 0){//自定义
            gameModeView.setSelected(false);
            filmModeView.setSelected(false);
            customModeView.setSelected(true);

        }else if(mode == 2){//游戏
            gameModeView.setSelected(true);
            filmModeView.setSelected(false);
            customModeView.setSelected(false);

        }else if(mode == 1){//影视
            gameModeView.setSelected(false);
            filmModeView.setSelected(true);
            customModeView.setSelected(false);

        }
    }

    @Override
    public void onClick(View v) {
        // Each branch updates the highlight first and then stores the mode. Only the custom choice
        // goes on to open the settings dialog, and it does so on every click, even when custom was
        // already selected.
        if (v.getId() == R.id.game_mode){
            Log.d(TAG,"onClick game_mode");
            setCastModeSelect(2);
            CastUtils.setCastMode(SkyPaiApplication.getInstance(), 2);
        }
        else if (v.getId() == R.id.film_mode){
            Log.d(TAG,"onClick film_mode");
            setCastModeSelect(1);
            CastUtils.setCastMode(SkyPaiApplication.getInstance(), 1);
        }
        else if (v.getId() == R.id.custom_mode){
            Log.d(TAG,"onClick custom_mode");
            setCastModeSelect(0);
            CastUtils.setCastMode(SkyPaiApplication.getInstance(), 0);
            showSettingDialog();
        }
    }

    public void  showSettingDialog() {

        // The earlier reference is dropped here, so each call builds and shows a new dialog.
        if(settingDialog != null){
            settingDialog = null;
        }

        if(settingDialog == null) {
            settingDialog = new MirrorSettingDialog.Builder(getContext())
                    .setLayout(R.layout.dialog_mirror_mode_custom)
                    .setOnClickListener(new MirrorSettingDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Clearing the field after dismiss means the next showSettingDialog
                            // call starts from null.
                            settingDialog.dismiss();
                            settingDialog = null;
                        }
                    })
                    .create();
        }

        if(!settingDialog.isShowing()) {
            settingDialog.show();
        }
    }

    /**
     * Each of these setters passes its value straight to CastUtils with the application instance
     * rather than the fragment's context.
     */
    private void setDisplayQuality(int displayQuality){
        CastUtils.setDisplayQuality(SkyPaiApplication.getInstance(), displayQuality);
    }

    private void setResolution(int resolution){
        CastUtils.setResolution(SkyPaiApplication.getInstance(), resolution);
    }

    private void setFramerate(int framerate){
        CastUtils.setFramerate(SkyPaiApplication.getInstance(), framerate);
    }

}
