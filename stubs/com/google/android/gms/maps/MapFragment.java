/*
 * Stand-in for the maps library's MapFragment. No map renderer can be had (see
 * README): its view is a plain grey pane, and getMapAsync hands the callback a GoogleMap
 * stand-in the size of the screen once the view exists.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.LTGRAY);
        if (map == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            map = new GoogleMap(dm.widthPixels, dm.heightPixels);
        }
        for (OnMapReadyCallback callback : waiting) {
            getMapAsync(callback);
        }
        waiting.clear();
        return view;
    }

    /** getMapAsync: the callback has the map on the main looper once it exists */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }
}
