/*
 * Lets the user pick a drop-off point on a map for the order held by MainActivity, add notes, and
 * write both back into that order. The map center drives the flow: after onMapReady has placed the
 * camera and attached the camera listener, each camera change stores the center in
 * recipientLat/recipientLng and starts a GetAddressAsyncTask. That task reverse-geocodes the point
 * into the search text and re-enables the start button. Device location updates move the camera
 * only until the first camera change, while setPlace, reached from place-search results, moves it
 * directly. The start button copies the drop-off into the order only when it is at least
 * Settings.MinDistance from the pickup point.
 */
package com.soltetro.soltetro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.activities.BaseActivity;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.activities.WhatsAppActivity;
import com.soltetro.soltetro.helpers.HelperMethods;
import com.soltetro.soltetro.models.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own map-ready, location and camera-change listener, so all three callbacks share the
 * recipient coordinates and the dragged flag below.
 */
public class RecipientLocationFragment extends BaseFragment implements OnMapReadyCallback, LocationListener, GoogleMap.OnCameraChangeListener {
    private MapView mapView;
    private LinearLayout notesLayout;
    private GoogleMap googleMap;
    private Button startButton;
    private TextView search;
    private ImageView mapTypeButton;
    private RelativeLayout mainLayout;
    private RelativeLayout mapTypeParentLayout;
    private EditText notesText;
    private View infoWindowView;
    private Boolean keyboardOpened = false;//true while the soft keyboard is showing over the notes layout

    /**
     * The recipient pair is the chosen drop-off point; onMapReady reads both being zero as "not
     * chosen yet". The sender pair is copied from the order's pickup point in onCreateView and
     * stays zero when no order exists.
     */
    private double recipientLat, recipientLng, senderLat, senderLng;

    private Animation bottomUp, bottomDown;
    /**
     * Becomes true only after a lookup returns a non-empty address; the search field's touch
     * handler opens autocomplete only while it is true.
     */
    private Boolean searchEnabled = false;
    /**
     * Kept so that each new lookup can cancel the previous one, leaving only the latest map center
     * to update the search text.
     */
    private GetAddressAsyncTask getAddressAsyncTask;
    private Order order;
    /**
     * Starts false and is set by every camera change and by setPlace; once it is set,
     * onLocationChanged stops moving the map.
     */
    private Boolean dragged = false;
    private static final String TAG=RecipientLocationFragment.class.getSimpleName();
    private static final int INITIAL_ZOOM_LEVEL = 15;

    public RecipientLocationFragment()
    {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Makes the window resize instead of pan when the soft keyboard opens, so the notes panel
        // is laid out above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The back view may not exist, so it is shown only when the activity returns one.
        TextView back=((MainActivity)getActivity()).getBack();
        if(back!=null)
        {
            back.setVisibility(View.VISIBLE);
        }

        // Both animations are loaded once here and reused each time slideUpOrDown or
        // slideDownOnClose opens or closes the notes panel.
        bottomUp = AnimationUtils.loadAnimation(getActivity(),
                R.anim.bottom_up);

        bottomDown = AnimationUtils.loadAnimation(getActivity(),
                R.anim.bottom_down);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        setActionBarTitle(R.string.screen4Title);
        View v = inflater.inflate(R.layout.fragment_recipient_location, container, false);

        mainLayout= (RelativeLayout) v.findViewById(R.id.mapLayout);
        TextView personLocation=(TextView)v.findViewById(R.id.personLocation);
        personLocation.setText(R.string.recipientLocation);
        mapView=(MapView)v.findViewById(R.id.mapview);
        notesLayout=(LinearLayout)v.findViewById(R.id.notesLayout);
        search=(TextView)v.findViewById(R.id.search);
        ((MainActivity)getActivity()).setAddressLayout(notesLayout);

        notesText=(EditText)notesLayout.findViewById(R.id.notesText);
        startButton=(Button)v.findViewById(R.id.startButton);
        infoWindowView=v.findViewById(R.id.infoWindow);

        // When the activity already holds an order, its pickup point becomes the sender point used
        // for the pickup marker and the minimum-distance check.
        if(((MainActivity)getActivity()).getOrder()!=null)
        {
            order = ((MainActivity) getActivity()).getOrder();
            senderLat=order.pickupLat;
            senderLng=order.pickupLng;
        }

        Button cancelButton=(Button)v.findViewById(R.id.cancelButton);
        ImageView page=(ImageView)v.findViewById(R.id.item5);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().cancelNewTrip();
            }
        });
        Drawable imageDrawable= ResourcesCompat.getDrawable(getResources(), R.drawable.pages_indicator_item_highlighted, null);
        page.setImageDrawable(imageDrawable);

        // Tapping the info window toggles the notes panel.
        infoWindowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideUpOrDown();
            }
        });

        // From API 17 the map view is kept left-to-right, so its layout is not mirrored in
        // right-to-left locales.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            mapView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // MapView needs its lifecycle forwarded: onCreate here, and onResume, onPause and
        // onDestroy below. getMapAsync later calls onMapReady on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Initializes Google Play services.
        MapsInitializer.initialize(getActivity());

        final InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Location start_location = new Location("");
                start_location.setLatitude(senderLat);
                start_location.setLongitude(senderLng);
                Location end_location = new Location("");
                end_location.setLatitude(recipientLat);
                end_location.setLongitude(recipientLng);
                // distanceTo gives meters. For example, a drop-off at the pickup point gives 0,
                // which is below any positive Settings.MinDistance, so the alert is shown and the
                // order is not touched.
                Float distance_start_end = start_location.distanceTo(end_location);

                if (distance_start_end >= Settings.MinDistance) {

                    // The order is filled before the address layout is cleared and the fragment
                    // replaced. If the replacement throws IllegalStateException, the trace is
                    // printed and the screen stays as it is.
                    prepareTripObject();

                    ((MainActivity) getActivity()).setAddressLayout(null);
                    try {
                        ((BaseActivity) getActivity()).replaceFragment(null);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }

                }
                else {
                    ((BaseActivity)getActivity()).showAlertWithMessage(getString(R.string.min_spacing));
                }
            }

        });

        // Read once from the left compound drawable's bounds, so the search view must have a left
        // drawable. Example: with the view's right edge at 1000 and a width of 80, finger-up at
        // raw x 920 or less opens autocomplete, and at 921 or more it opens WhatsAppActivity.
        final int drawableWidth = search.getCompoundDrawables()[0].getBounds().width();
        search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger-up events act. A touch left of (right edge − left drawable width)
                // opens place autocomplete, but only after a lookup has succeeded. Any other touch
                // opens WhatsAppActivity. Returning true consumes every event,
                // so normal click handling never runs.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() <= (search.getRight()-drawableWidth)) {
                        if(searchEnabled) {
                            ((MainActivity) getActivity()).doLaunchPlaceAutocomplete(new LatLng(recipientLat, recipientLng), RecipientLocationFragment.this);
                        }
                    } else {
                        getActivity().startActivityForResult(new Intent(getActivity(), WhatsAppActivity.class), MainActivity.REQUEST_WHATSAPP);
                    }
                }
                return true;
            }
        });
        // Both views are created in code and handed to the activity, but they are added to the
        // layout only in onMapReady's layout listener; slideUpOrDown hides and shows them.
        mapTypeButton=new ImageView(getActivity());
        mapTypeParentLayout=new RelativeLayout(getActivity());

        ((MainActivity)getActivity()).setMapTypeButton(mapTypeButton);
        ((MainActivity)getActivity()).setMapTypeParentLayout(mapTypeParentLayout);

        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainLayout.getWindowVisibleDisplayFrame(r);
                // Root height minus visible frame height. Example: a root of 1920 pixels with a
                // visible frame 1100 high gives 820, which is above 400. While the notes panel is
                // visible, that counts as an open keyboard and hides the info window. The listener
                // stays registered and reruns on every layout pass.
                int heightDiff = mainLayout.getRootView().getHeight() - (r.bottom - r.top);

                if (heightDiff > 400 && notesLayout.getVisibility()==View.VISIBLE) {
                    infoWindowView.setVisibility(View.INVISIBLE);
                    keyboardOpened = true;
                }else{
                    infoWindowView.setVisibility(View.VISIBLE);
                    keyboardOpened = false;
                }
            }
        });

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mapView.onResume();
    }

    @Override
    public void onPause()
    {
        // The map view is paused before the fragment itself, the reverse of onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        mapView.onDestroy();
        super.onDestroy();
        ((MainActivity)getActivity()).setAddressLayout(null);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Because onCameraChange sets dragged for any camera move, including the animation started
        // here, a location update moves the map only until the first camera change is reported.
        // Without permission, the update asks for location permission instead.
        if(!dragged) {
            recipientLat = location.getLatitude();
            recipientLng = location.getLongitude();
            Log.d("Soltetro", "onLocationChanged");
            if (getActivity() != null && HelperMethods.checkIfLocationPermissionsGranted()) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(recipientLat, recipientLng), INITIAL_ZOOM_LEVEL));
            } else
                ActivityCompat.requestPermissions(getActivity(), HelperMethods.PermissionsLocation,
                        HelperMethods.RequestLocationId);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /******* AsynTask to get Address from Latitude and Longitude ***************/
    private class GetAddressAsyncTask extends AsyncTask<Double,Void,List<String>> {
        /**
         * Created on the UI thread in onPreExecute only while the fragment is attached; otherwise
         * it stays null, the lookup throws, and the failure is reported through the error text.
         */
        private Geocoder geocoder;

        @Override
        protected void onPreExecute() {
            if (getActivity()!=null)
            {
                // Until the lookup ends, the search field shows the wait text and both the start
                // button and autocomplete are off. If the lookup fails they stay off.
                search.setText(getResources().getText(R.string.wait));

                startButton.setEnabled(false);
                searchEnabled = false;

                // Use default locale.
                Locale locale = Locale.getDefault();
                if (locale == null) {
                    geocoder = new Geocoder(getActivity());
                } else {
                    geocoder = new Geocoder(getActivity(), locale);
                }
            }
        }

        @Override
        protected List<String> doInBackground(Double... params) {
            String totalAddress="";
            String errorMessage="";

            try {
                // The result.
                List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 1);

                if (addresses != null && addresses.size() > 0)
                {
                    // Joins every address line of the first result, each followed by a space.
                    // Example: lines "12 Main St" and "Springfield" give "12 Main St Springfield
                    // ". When there are no lines the maximum index is -1, so the loop does not
                    // run.
                    for (int index = 0;index <= addresses.get(0).getMaxAddressLineIndex();index++)
                    {
                        String addressSection = addresses.get(0).getAddressLine(index);
                        Log.d("Soltetro", "details" + addressSection);

                        if(addressSection!=null)
                            totalAddress+=(addressSection+" ");
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any failure, including a null geocoder, becomes error text that carries the
                // coordinates and is later shown as a toast.
                errorMessage="err> " + e.getMessage() + "<loc>" + params[0] + "," + params[1];
            }

            // A lookup that succeeds but finds no address is also reported as an error.
            if(errorMessage.isEmpty() && (totalAddress==null || totalAddress.isEmpty()))
            {
                errorMessage="address is > null" + "<loc>" + params[0] + "," + params[1];
            }

            Log.d("Soltetro", "final details" + totalAddress);

            // Always two non-null strings: the address, possibly empty, and the error text, empty
            // on success.
            List<String> returnItems=new ArrayList<>();
            returnItems.add(totalAddress);//index 0 is address
            returnItems.add(errorMessage);
            return returnItems;
        }

        @Override
        protected void onPostExecute(List<String> items) {
            // A task cancelled before it finishes gets onCancelled instead of this method, so a
            // superseded lookup does not overwrite the text. Results are dropped while the
            // fragment is detached.
            String address=items.get(0);
            String errorMessage=items.get(1);

            if(getActivity()!=null)
            {
                if (address!=null && !address.isEmpty())
                {
                    startButton.setEnabled(true);
                    searchEnabled = true;

                    search.setText(address);
                }

                if(!errorMessage.isEmpty())
                {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    @Override
    public void onCameraChange(CameraPosition cameraPosition)
    {
        // Every camera move, whether from a drag or from a programmatic animation, makes the new
        // center the recipient point and starts a fresh address lookup.
        dragged = true;
        Log.d("Soltetro", "onCameraChange");

        LatLng center = cameraPosition.target;
        recipientLat = center.latitude;
        recipientLng = center.longitude;

        if(getAddressAsyncTask != null){
            getAddressAsyncTask.cancel(true);
        }
        getAddressAsyncTask = new GetAddressAsyncTask();
        getAddressAsyncTask.execute(recipientLat,recipientLng);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap)
    {
        Log.d("Soltetro", "onMapReady");

        // Stored for the location, place and permission callbacks, which animate this map.
        this.googleMap = googleMap;

        // The reposition and the map-type toggle setup below run only when the view with id 1
        // exists and has a parent. Otherwise the toggle is never attached to the layout.
        if(mapView.findViewById(Integer.parseInt("1")) != null && mapView.findViewById(Integer.parseInt("1")).getParent() != null)
        {
            final View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // position on right bottom
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            if (android.os.Build.VERSION.SDK_INT < 17) {
                locationButton.post(new Runnable() {
                    @Override
                    public void run() {
                        // Below API 17 the left margin is set after layout: screen width minus
                        // button width minus 30. For example, a 1080-pixel screen and a 100-pixel
                        // button give a left margin of 950.
                        int width = locationButton.getWidth();
                        if(getActivity()!=null) {
                            Display screen = getActivity().getWindowManager().getDefaultDisplay();
                            Point windowSize = new Point();
                            screen.getSize(windowSize);
                            width = windowSize.x;
                        }
                        rlp.setMargins(width - locationButton.getWidth() - 30, 0, 30, 30);
                    }
                });
            } else
                rlp.setMargins(0, 0, 30, 30);


            locationButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // From API 16 the listener removes itself on its first call, so the toggle is
                    // built once; below API 16 it does nothing.
                    if (Build.VERSION.SDK_INT >= 16) {
                        locationButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if(getActivity()!=null) {
                            Log.d("Soltetro", "width" + locationButton.getWidth());
                            Log.d("Soltetro", "height" + locationButton.getHeight());

                            // The toggle's frame is the size of the location button and is
                            // bottom-aligned with a bottom margin of button height plus 40. A
                            // 120-pixel button gives a margin of 160, so the frame sits just above
                            // the button. The icon inside it is half that size and centered.
                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(locationButton.getWidth(), locationButton.getHeight());
                            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            param.setMargins(0, 0, 30, locationButton.getHeight() + 30 + 10);
                            mapTypeParentLayout.setBackgroundResource(R.drawable.map_type_backround);
                            mapTypeParentLayout.setLayoutParams(param);
                            try {
                                // addView throws IllegalStateException when the view already has a
                                // parent; the trace is printed and the setup continues.
                                mainLayout.addView(mapTypeParentLayout);
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }

                            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(locationButton.getWidth() / 2, locationButton.getHeight() / 2);
                            imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            mapTypeButton.setLayoutParams(imageParams);
                            mapTypeButton.setImageResource(R.drawable.satellite_map);
                            mapTypeParentLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (googleMap != null) {
                                        // Switches only between normal and satellite, and any
                                        // other map type is left as it is. The icon shows the type
                                        // that the next tap will switch to.
                                        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                            mapTypeButton.setImageResource(R.drawable.satellite_map);
                                        } else if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                            mapTypeButton.setImageResource(R.drawable.standard_map);
                                        }
                                    }
                                }
                            });

                            try {
                                mapTypeParentLayout.addView(mapTypeButton);
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // A map tap closes the notes panel, or only hides the keyboard while it is open.
                slideDownOnClose();
            }
        });

        if(getActivity()!=null && HelperMethods.checkIfLocationPermissionsGranted())
        {
            Log.d("Soltetro", "permissions granted");
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(senderLat, senderLng))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));

            Location lastLocation = ((MainActivity) getActivity()).getLocation();
            googleMap.setMyLocationEnabled(true);

            // The device's last location is used only when no recipient point has been chosen yet.
            if(lastLocation != null && recipientLat==0 && recipientLng==0)
            {
                recipientLat = lastLocation.getLatitude();
                recipientLng = lastLocation.getLongitude();
            }

            if(recipientLat!=0 && recipientLng!=0)
            {
                // A drop-off saved in the order replaces the point and opens the notes panel
                // before the lookup and camera move use it.
                getSavedInstance();

                if(getAddressAsyncTask != null){
                    getAddressAsyncTask.cancel(true);
                }
                getAddressAsyncTask = new GetAddressAsyncTask();
                getAddressAsyncTask.execute(recipientLat, recipientLng);

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(recipientLat, recipientLng), INITIAL_ZOOM_LEVEL));

                // The camera listener is attached after the animation is requested, so camera
                // changes from then on update the point and the address.
                googleMap.setOnCameraChangeListener(this);
            }
            else
            {
                // Without a point from the device, the order's saved drop-off is used if there is
                // one; otherwise the user sees an error and is asked to enable location.
                Boolean blnSavedInstance=getSavedInstance();

                if(!blnSavedInstance) {
                    Toast.makeText(getActivity(), getResources().getText(R.string.location_error), Toast.LENGTH_LONG).show();
                    getMainActivity().showGapsAlertDialogIfNotEnable();//show if the location is not enabled
                }
                else{
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(recipientLat, recipientLng), INITIAL_ZOOM_LEVEL));
                }
                googleMap.setOnCameraChangeListener(this);
            }
        }
        else
            ActivityCompat.requestPermissions(getActivity(), HelperMethods.PermissionsLocation,
                    HelperMethods.RequestLocationId);
    }

    /**
     * Marks the point as chosen so location updates no longer move the map. The resulting camera
     * change then looks up the new address. This needs googleMap, so it can run only after
     * onMapReady.
     */
    public void setPlace(LatLng place) {
        recipientLat = place.latitude;
        recipientLng = place.longitude;
        dragged=true;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(recipientLat, recipientLng), INITIAL_ZOOM_LEVEL));
    }

    /**
     * Same as the LatLng overload, for a raw coordinate pair.
     */
    public void setPlace(double lat, double lng) {
        recipientLat = lat;
        recipientLng = lng;
        dragged=true;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(recipientLat, recipientLng), INITIAL_ZOOM_LEVEL));
    }
    /**
     * The notes panel and the map-type toggle are shown in turn: opening the panel hides the
     * toggle, and closing it shows the toggle again.
     */
    private void slideUpOrDown() {
        if (notesLayout.getVisibility() == View.GONE) {
            notesLayout.startAnimation(bottomUp);
            notesLayout.setVisibility(View.VISIBLE);
            mapTypeButton.setVisibility(View.GONE);
            mapTypeParentLayout.setVisibility(View.GONE);
        } else {
            notesLayout.startAnimation(bottomDown);
            notesLayout.setVisibility(View.GONE);
            mapTypeButton.setVisibility(View.VISIBLE);
            mapTypeParentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While the keyboard is open, the first map tap only hides it. The panel closes on a later
     * tap, once the layout listener has cleared keyboardOpened.
     */
    private void slideDownOnClose() {
        if (getActivity()!=null && notesLayout.getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboardOpened) {
                Log.d("Soltetro", "Focusable yes keyboard is showing");

                View view = getActivity().getCurrentFocus();
                Log.d("Soltetro", "view " + view);
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } else {
                Log.d("Soltetro", "Focusable no keyboard is not showing");

                notesLayout.startAnimation(bottomDown);
                notesLayout.setVisibility(View.GONE);
                mapTypeButton.setVisibility(View.VISIBLE);
                mapTypeParentLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    private void prepareTripObject()
    {
        // Reads the order from the activity again, so one must exist. The search text stored here
        // is the last looked-up or saved address, because the start button is off during a lookup.
        Order order=((MainActivity)getActivity()).getOrder();
        order.dropOffAddress = search.getText().toString();
        order.dropOffLat = recipientLat;
        order.dropOffLng = recipientLng;
        order.dropOffNotes=notesText.getText().toString();

        ((MainActivity)getActivity()).setOrder(order);
    }
    /**
     * Returns true only when the order holds both drop-off coordinates. In that case it also
     * toggles the notes panel, which opens it when it is hidden, and refills the address and notes
     * fields.
     */
    public Boolean getSavedInstance()
    {
        Boolean bol=false;

        Order order=((MainActivity)getActivity()).getOrder();

        if(order!=null)
        {
            if (order.dropOffLat != null && order.dropOffLng != null) {
                recipientLat = order.dropOffLat;
                recipientLng = order.dropOffLng;
                slideUpOrDown();
                bol=true;
            }

            if (order.dropOffAddress != null && !order.dropOffAddress.isEmpty()) {
                search.setText(order.dropOffAddress);
            }

            if (order.dropOffNotes != null && !order.dropOffNotes.isEmpty()) {
                notesText.setText(order.dropOffNotes);
            }
        }

        return bol;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a grant for the location request code reruns map setup; a denial leaves the map
        // without a point.
        if (requestCode == HelperMethods.RequestLocationId)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onMapReady(googleMap);
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The place search's result carries the chosen place in the SELECTED_PLACE extra.
        if (resultCode ==  Activity.RESULT_OK && requestCode==MainActivity.REQUEST_PLACE) {
            Log.d(TAG,"place> on activity result");
           setPlace((LatLng) data.getParcelableExtra("SELECTED_PLACE"));
        }
    }
}
