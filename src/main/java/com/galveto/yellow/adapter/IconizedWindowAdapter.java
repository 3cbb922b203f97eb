/*
 * Supplies the contents of map marker info windows from a small inflated layout whose single text
 * view ends up showing the marker's snippet. Because getInfoWindow returns null, the map keeps its
 * default window frame and calls getInfoContents to fill it.
 */
package com.galveto.yellow.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.galveto.yellow.R;

public class IconizedWindowAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater = null;

    public IconizedWindowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new popup view is inflated on every call; none is cached.
        View popup = this.inflater.inflate(R.layout.map_iconized_window, null);

        TextView tv = (TextView) popup.findViewById(R.id.title);
        if (marker != null) {
            tv.setText(marker.getTitle());
            // This replaces the text set just above, so only the snippet is shown.
            tv.setText(marker.getSnippet());
        }

        return popup;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
