package com.galveto.yellow.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
 * Strings; a coordinate may be null, and then the business is looked up by name and address).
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
        address = joinAddress(intent.getStringExtra("address1"), intent.getStringExtra("address2"));
        Double latitude = parseCoordinate(intent.getStringExtra("latitude"));
        Double longitude = parseCoordinate(intent.getStringExtra("longitude"));
        if (latitude != null && longitude != null) {
            location = new LatLng(latitude, longitude);
        }
        AppLog.log("MapDirectionActivity: " + businessName + " at " + location);

        getSupportActionBar().setTitle(businessName);
        ((TextView) findViewById(R.id.tvMapBusinessName)).setText(businessName);
        ((TextView) findViewById(R.id.tvMapBusinessAddress)).setText(address);

        mapView = (MapView) findViewById(R.id.mapDirectionMap);
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        GoogleMap map = mapView.getMap();
        if (map != null && location != null) {
            map.addMarker(new MarkerOptions()
                    .position(location)
                    .title(businessName)
                    .snippet(address));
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
     * Hands the place to a map application: by its coordinates when both are known, otherwise by
     * its name and address.
     */
    void openDirections() {
        String label = businessName != null ? businessName : "";
        Uri uri;
        if (location != null) {
            String coordinates = location.latitude + "," + location.longitude;
            uri = Uri.parse("geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(label) + ")");
        } else {
            uri = Uri.parse("geo:0,0?q=" + Uri.encode(joinAddress(label, address)));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No map application found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return the coordinate, or null when the text is null or not a number
     */
    private static Double parseCoordinate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Joins the non-empty parts with ", ".
     */
    private static String joinAddress(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second != null ? second : "";
        }
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return first + ", " + second;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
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
