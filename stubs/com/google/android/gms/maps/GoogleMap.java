// Stand-in for the Google Maps GoogleMap: camera, markers and map type drawn on a plain surface (no tiles).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout surface;
    private final View locationButton;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private int mapType;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(FrameLayout surface, View locationButton) {
        this.surface = surface;
        this.locationButton = locationButton;
        setMapType(MAP_TYPE_NORMAL);
        surface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapClickListener != null) {
                    // Unlike Google Maps, which reports the tapped point, this stub always passes
                    // the camera target, wherever the surface was touched.
                    mapClickListener.onMapClick(camera.target);
                }
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToLastKnownLocation();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        ImageView pin = new ImageView(surface.getContext());
        pin.setImageResource(options.getIcon().getResourceId());
        pin.setTag(marker);
        // Pins are centred on their position, whereas the real map anchors a default marker at the
        // bottom centre of its icon.
        surface.addView(pin, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        place(pin);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once, so getCameraPosition gives the new target straight away, where
        // the real map moves there over the animation.
        camera = new CameraPosition(update.target, update.zoom);
        for (int i = 0; i < surface.getChildCount(); i++) {
            place(surface.getChildAt(i));
        }
        final CameraPosition position = camera;
        // The listener set when the move ends hears of it, as with the real animation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        surface.setBackgroundColor(type == MAP_TYPE_SATELLITE ? 0xFF4A5D3A : 0xFFECE8DF);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only shows or hides the button: the real map also draws the user's location and throws
        // SecurityException without location permission.
        locationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void moveToLastKnownLocation() {
        LocationManager manager = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), camera.zoom));
                return;
            }
        }
    }

    // Offsets a pin from the surface's centre (the camera target) by Web Mercator at the camera's zoom.
    private void place(View pin) {
        LatLng position = ((Marker) pin.getTag()).getPosition();
        double worldPx = 256 * Math.pow(2, camera.zoom) * surface.getResources().getDisplayMetrics().density;
        pin.setTranslationX((float) ((position.longitude - camera.target.longitude) / 360 * worldPx));
        pin.setTranslationY((float) ((mercatorY(camera.target.latitude) - mercatorY(position.latitude)) * worldPx));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
