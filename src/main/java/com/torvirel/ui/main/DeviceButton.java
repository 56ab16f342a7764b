/*
 * Replaces the media route button's own chooser with a dialog that lists DLNA renderers from
 * DeviceControllerManager, followed by the media routes that match. A refresh runnable fills a
 * list of targets and an adapter of names together. It runs once before the dialog shows, and the
 * manager keeps it as its renderers listener until the dialog is dismissed. A tap connects the
 * renderer or selects the route at that position, then closes the dialog.
 */
package com.torvirel.ui.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.RemoteDevice;

/**
 * The cast button; its picker lists the TVs found on the network (DLNA renderers) as they come and
 * go, and the Cast routes that its selector matches. Picking one connects it.
 */
public class DeviceButton extends MediaRouteButton {

    /**
     * Kept across calls so that a second showDialog while the picker is open returns early instead
     * of stacking another dialog.
     */
    private Dialog dialog;

    public DeviceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the picker unless it is showing already.
     */
    @Override
    public boolean showDialog() {
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        dialog = new Dialog(getContext(), R.style.Dialog);
        dialog.setContentView(R.layout.fragment_device_chooser_dialog);
        ListView listView = dialog.findViewById(R.id.cast_device_list);
        listView.setEmptyView(dialog.findViewById(R.id.no_device));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        // Holds each row's RemoteDevice or RouteInfo at the same index as its name in adapter, so
        // a click's position finds the thing to connect.
        final List<Object> targets = new ArrayList<>();
        // Clearing both lists first keeps them the same length and order on every rerun, so later
        // renderer updates replace the rows instead of appending duplicates.
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                targets.clear();
                adapter.clear();
                for (RemoteDevice device : DeviceControllerManager.getInstance().getRenderers()) {
                    targets.add(device);
                    adapter.add(device.getDetails().getFriendlyName());
                }
                for (MediaRouter.RouteInfo route : MediaRouter.getInstance(getContext()).getRoutes()) {
                    // Skips the phone's own route, Bluetooth routes and routes outside the
                    // button's selector, so only cast targets are listed.
                    if (!route.isDefaultOrBluetooth() && route.matchesSelector(getRouteSelector())) {
                        targets.add(route);
                        adapter.add(route.getName());
                    }
                }
            }
        };
        refresh.run();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object target = targets.get(position);
                if (target instanceof RemoteDevice) {
                    DeviceControllerManager.getInstance().connect((RemoteDevice) target);
                } else {
                    ((MediaRouter.RouteInfo) target).select();
                }
                dialog.dismiss();
            }
        });
        // The manager keeps one listener, and the dismiss listener below sets it back to null, so
        // refreshes reach only an open picker.
        DeviceControllerManager.getInstance().setRenderersListener(refresh);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                DeviceControllerManager.getInstance().setRenderersListener(null);
            }
        });
        dialog.show();
        return true;
    }
}
