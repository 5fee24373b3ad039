/*
 * Lets the user type a place name and geocodes it off the main thread, within a box around the
 * given point. It lists up to five matches and returns the coordinates of the tapped one as a
 * LatLng extra. The places list and the adapter are cleared and filled together in onPostExecute,
 * so a list position points to the same Address in both.
 */
package com.soltetro.soltetro.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.soltetro.soltetro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches places by name near the given point and returns the chosen one as SELECTED_PLACE.
 */
public class PlaceSearchActivity extends AppCompatActivity {
    /**
     * Names of the intent extras that carry the center point.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    // Half the side of the search box around the point, in degrees (about 55 km).
    private static final double AREA = 0.5;

    private EditText searchText;
    private ArrayAdapter<String> adapter;
    private final List<Address> places = new ArrayList<>();
    private double lat, lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_search);
        // Missing extras default to 0, 0 as the center.
        lat = getIntent().getDoubleExtra(EXTRA_LAT, 0);
        lng = getIntent().getDoubleExtra(EXTRA_LNG, 0);
        searchText = findViewById(R.id.searchText);
        ListView results = findViewById(R.id.results);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        results.setAdapter(adapter);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address place = places.get(position);
                // LatLng is Parcelable, so the chosen point travels as a parcelable extra.
                setResult(RESULT_OK, new Intent().putExtra("SELECTED_PLACE", new LatLng(place.getLatitude(), place.getLongitude())));
                finish();
            }
        });
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a fresh SearchTask with the current text.
                new SearchTask().execute(searchText.getText().toString());
            }
        });
    }

    private class SearchTask extends AsyncTask<String, Void, List<Address>> {
        /**
         * A Geocoder built from a context uses the device's default locale.
         */
        private final Geocoder geocoder = new Geocoder(PlaceSearchActivity.this);

        @Override
        protected List<Address> doInBackground(String... params) {
            try {
                // With lat 24.7 and lng 46.7 the box runs from 24.2 to 25.2 and from 46.2 to 47.2,
                // and at most 5 results come back.
                return geocoder.getFromLocationName(params[0], 5, lat - AREA, lng - AREA, lat + AREA, lng + AREA);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Address> found) {
            // Old results are cleared first, so a failed search leaves an empty list along with
            // the toast.
            places.clear();
            adapter.clear();
            if (found == null || found.isEmpty()) {
                Toast.makeText(PlaceSearchActivity.this, getString(R.string.no_places_found), Toast.LENGTH_LONG).show();
                return;
            }
            for (Address place : found) {
                places.add(place);
                // getMaxAddressLineIndex is -1 when the address has no lines, so the feature name
                // is shown instead.
                adapter.add(place.getMaxAddressLineIndex() >= 0 ? place.getAddressLine(0) : place.getFeatureName());
            }
        }
    }
}
