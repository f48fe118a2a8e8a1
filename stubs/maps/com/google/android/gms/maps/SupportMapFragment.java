/*
 * Stand-in for Google Play services (not served as a usable jar): only what GoogleMapActivity
 * calls. It keeps what it is told so that a run can read it back.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // an empty view where the map would be drawn
        return new View(getActivity());
    }

    /**
     * Never null, unlike the library before the fragment's view exists.
     */
    public GoogleMap getMap() {
        return map;
    }
}
