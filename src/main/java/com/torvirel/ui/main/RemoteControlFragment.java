/*
 * A fragment whose layout has one connect control. Tapping it hands the hosting activity to
 * Utils.startToRemote, which opens RemoteControlActivity when RemoteDeviceManager reports a
 * connected device and DeviceDiscoveryActivity otherwise.
 */
package com.torvirel.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obbetia.icast.mobile.R;
import com.torvirel.utils.Utils;

/**
 * The Remote page: the way into the TV remote control.
 */
public class RemoteControlFragment extends Fragment {

    public static RemoteControlFragment newInstance() {
        return new RemoteControlFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View root = inflater.inflate(R.layout.fragment_remote_control, container, false);
        root.findViewById(R.id.remote_device_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, so a click that arrives
                // then would reach startToRemote with no context.
                Utils.startToRemote(getActivity());
            }
        });
        return root;
    }
}
