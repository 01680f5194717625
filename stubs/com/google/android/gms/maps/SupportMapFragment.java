/*
 * Stand-in for Google Play services (not the real library): a fragment with a plain view in
 * place of the rendered map; its GoogleMap only keeps what the app sets on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(getActivity().getApplicationContext());
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
