// Stand-in for Google Maps' SupportMapFragment (an outside map renderer): its view is a plain grey
// area, and getMap gives the GoogleMap stand-in that holds the markers and camera.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    public final GoogleMap getMap() {
        return map;
    }
}
