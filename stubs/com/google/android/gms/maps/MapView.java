// Stand-in for the Google Maps MapView: a plain surface (id 1) and the my-location button (id 2).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout layout = new RelativeLayout(context);
        FrameLayout surface = new FrameLayout(context);
        surface.setId(1);
        layout.addView(surface, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageButton locationButton = new ImageButton(context);
        locationButton.setId(2);
        locationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        locationButton.setVisibility(View.GONE);
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(size, size);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(locationButton, buttonParams);

        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new GoogleMap(surface, locationButton);
    }

    // No tiles to load or pause: only onDestroy has work.
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Empty here, unlike the Maps SDK, whose MapView needs its host's onCreate, onResume and
     * onPause forwarded to it before it shows and runs the map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    // A destroyed map delivers nothing more.
    public void onDestroy() {
        map.handler.removeCallbacksAndMessages(null);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        map.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
