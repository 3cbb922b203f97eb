/*
 * Detail map for a single business. onCreate reads the coordinates, name and address from String
 * extras, fills the header texts, places one marker, zooms to it and wires the button to
 * openDirections. The embedded MapView has no lifecycle of its own, so each activity callback
 * below forwards to it. The location and name are kept in fields so that openDirections can build
 * its request later.
 */
package com.galveto.yellow.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galveto.yellow.R;
import com.galveto.yellow.util.AppLog;

/**
 * Shows one business on the map with its name and address, and opens directions to it in a map
 * application. Extras: "latitude", "longitude", "businessName", "address1", "address2" (all
 * Strings).
 */
public class MapDirectionActivity extends ActionBarActivity {

    private MapView mapView;
    private LatLng location;
    private String businessName;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_direction);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        businessName = intent.getStringExtra("businessName");
        address = intent.getStringExtra("address1") + ", " + intent.getStringExtra("address2");
        // The coordinates arrive as decimal strings, for example "12.5" and "7.25", and are parsed
        // here.
        location = new LatLng(Double.parseDouble(intent.getStringExtra("latitude")),
                Double.parseDouble(intent.getStringExtra("longitude")));
        AppLog.log("MapDirectionActivity: " + businessName + " at " + location);

        getSupportActionBar().setTitle(businessName);
        ((TextView) findViewById(R.id.tvMapBusinessName)).setText(businessName);
        ((TextView) findViewById(R.id.tvMapBusinessAddress)).setText(address);

        mapView = (MapView) findViewById(R.id.mapDirectionMap);
        // Must be forwarded before the map is used; the saved state passed in lets the map restore
        // itself after recreation.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        // getMap can return null, in which case the screen shows only the texts and the button.
        GoogleMap map = mapView.getMap();
        if (map != null) {
            map.addMarker(new MarkerOptions()
                    .position(location)
                    .title(businessName)
                    .snippet(address));
            // Zooms to level 15 over 500 ms, with no completion callback.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15f), 500, null);
        }

        Button directionsButton = (Button) findViewById(R.id.btnGetDirections);
        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirections();
            }
        });
    }

    /**
     * Hands the place's coordinates and name to a map application.
     */
    void openDirections() {
        // For example, latitude 12.5, longitude 7.25 and name "Corner Shop" give
        // "geo:12.5,7.25?q=12.5,7.25(Corner%20Shop)"; the q part asks for a labelled pin at that
        // point.
        String coordinates = location.latitude + "," + location.longitude;
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(businessName) + ")")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity, the reverse of the order in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the map's resources before the activity itself is torn down.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map store its own state in the same bundle that onCreate later passes back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
