/*
 * Shows the pickup and destination pins for the order held by the main activity, submits that
 * order for delivery and waits for a driver behind a progress dialog whose decline button cancels
 * the trip. When the map is ready, onMapReady places the pins, shows the dialog and calls
 * deliverOrder. A realtime status listener on the same order runs from onStart to onStop. When the
 * status becomes picking up, it fetches the driver ID and swaps this screen for the next fragment,
 * passing the order in a bundle; onResume does the same swap when the order already has a driver.
 * Failures and no-driver results close the dialog, show an alert and go back.
 */
package com.soltetro.soltetro.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ValueEventListener;
import com.soltetro.soltetro.Constants;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.activities.BaseActivity;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.helpers.FirebaseHelper;
import com.soltetro.soltetro.helpers.HelperMethods;
import com.soltetro.soltetro.models.Order;
import com.soltetro.soltetro.network.APIConnector;

import java.util.ArrayList;

public class RequestDriverFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG = RequestDriverFragment.class.getSimpleName();
    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * Read from the activity in onCreate and shared by every callback below, which overwrite its
     * status and driverID as answers arrive. When it is null, onMapReady leaves the screen and no
     * listener is attached.
     */
    private Order currentOrder;
    /**
     * Created on the UI thread in onMapReady; closed by hideAlertDialog, goBack, the driver-ID
     * callback and onDestroyView.
     */
    private ProgressDialog alertDialog;
    /**
     * Handle returned by listenOnOrder, kept so removeOrderListener can detach it under the same
     * order ID.
     */
    private ValueEventListener orderStatusEventListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; setMapMarkers reads the activity's order again on its own.
        currentOrder = getMainActivity().getOrder();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setActionBarTitle(R.string.screen6Title);
        // The cast ties this fragment to MainActivity; the back text is shown only if the activity
        // provides one.
        TextView textToShow = ((MainActivity) getActivity()).getBack();
        if (textToShow != null) {
            textToShow.setVisibility(View.VISIBLE);
        }
        View view = inflater.inflate(R.layout.fragment_path, container, false);
        mapView = (MapView) view.findViewById(R.id.mapview);
        // Layout direction exists from API 17; forcing left-to-right keeps the map view unmirrored
        // in right-to-left locales.
        if (Build.VERSION.SDK_INT >= 17) {
            mapView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // MapView needs its host's lifecycle forwarded: onCreate here, and onResume, onPause and
        // onDestroy below. getMapAsync later calls onMapReady on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // A driver ID means a driver has already accepted, for instance while this screen was not
        // resumed, so the screen moves on at once.
        if (currentOrder != null && currentOrder.driverID != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("order", currentOrder);
            try {
                ((BaseActivity) getActivity()).replaceFragment(bundle);
            } catch (IllegalStateException ex) {
                // An IllegalStateException from replaceFragment is only logged, and the screen
                // stays as it is.
                ex.printStackTrace();
                Log.e(TAG, "replacing error");
            }
        }
        Log.d(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Status updates arrive only between onStart and onStop.
        listenOnOrder();
    }

    @Override
    public void onStop() {
        super.onStop();
        removeOrderListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void removeOrderListener() {
        // Both are needed, since the listener was registered under the order's ID.
        if (orderStatusEventListener != null && currentOrder != null) {
            FirebaseHelper.getInstance().removeOrderStatusListener(currentOrder.orderID, orderStatusEventListener);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Without an order there is nothing to request, so the screen is left.
        if (currentOrder == null) getMainActivity().onBackPressed();
        else {
            setMapMarkers();
            // A new dialog is built only when none is showing.
            if (alertDialog == null || !alertDialog.isShowing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is checked again inside the Runnable because the fragment
                        // may have been detached by the time it runs.
                        if (getActivity() != null) {
                            alertDialog = new ProgressDialog(getActivity());
                            alertDialog.setMessage(getResources().getString(R.string.requestingDriver));
                            // The null listener only creates the button. Its real click handler is
                            // attached in onShow, because the button exists only once the dialog
                            // is shown, and a handler set on the button itself keeps the dialog
                            // open on tap.
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.decline), (DialogInterface.OnClickListener) null);

                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    final Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    cancelButton.setBackgroundResource(R.drawable.button_rounded_corners);
                                    cancelButton.setTextColor(getResources().getColor(R.color.buttonText));
                                    LinearLayout.LayoutParams positiveButtonLP = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    );
                                    if (cancelButton != null) {
                                        positiveButtonLP.setMargins(5, 0, 5, 0);
                                    }
                                    cancelButton.setLayoutParams(positiveButtonLP);
                                    // The cast applies to density alone, so a density of 2.75
                                    // gives 2 * 6 = 12 pixels of padding.
                                    int paddingDp = (int) getResources().getDisplayMetrics().density * 6;
                                    cancelButton.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
                                    cancelButton.setBackgroundResource(R.drawable.button_rounded_corners);
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Disabled until cancelTrip answers, so repeated taps
                                            // send a single request.
                                            cancelButton.setEnabled(false);
                                            if (getMainActivity() != null) {
                                                // These two statuses, along with the
                                                // client-early-cancelled status, the order and
                                                // driver IDs and the current location, are passed to
                                                // cancelTrip.
                                                ArrayList<String> currentStatus = new ArrayList<>();
                                                currentStatus.add(Constants.TripStatus.WAITING_RESPONSE.getValue());
                                                currentStatus.add(Constants.TripStatus.SEARCHING_ON_DRIVERS.getValue());
                                                FirebaseHelper.getInstance().cancelTrip(currentOrder.orderID, currentOrder.driverID, currentStatus, Constants.TripStatus.CLIENT_EARLY_CANCELLED.getValue(), getMainActivity().getLocation(), new GenericCallback() {
                                                    @Override
                                                    public void onSuccess(Object result, String message) {
                                                        // On success the dialog closes and the screen goes
                                                        // back; on error only the button is re-enabled, so
                                                        // the user can tap decline again.
                                                        cancelButton.setEnabled(true);
                                                        hideAlertDialog();
                                                        if (getActivity() != null) getActivity().onBackPressed();
                                                    }

                                                    @Override
                                                    public void onError(Object result, String message) {
                                                        cancelButton.setEnabled(true);
                                                    }
                                                }, getActivity());
                                            }
                                        }
                                    });
                                }
                            });
                            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                            // Back presses cannot close it, so decline is the only way out of the
                            // dialog.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    }
                });
            }
            // Sent on every onMapReady call, whether or not a new dialog was created.
            APIConnector.getInstance(getActivity()).deliverOrder(currentOrder, new GenericCallback() {
                @Override
                public void onSuccess(Object status, String message) {
                    // The returned status is stored on the order. Either no-driver status ends the
                    // request through goBack; any other status leaves the status listener to
                    // decide.
                    if (status != null) {
                        currentOrder.status = status.toString();
                        Log.d(TAG, "dispatch on response > " + status);
                        if (status.toString().equals(Constants.TripStatus.NO_DRIVER_ACCEPTED.getValue())
                                || status.toString().equals(Constants.TripStatus.NO_DRIVERS_AVAILABLE.getValue()))
                            goBack();
                    }
                }

                @Override
                public void onError(Object result, String message) {
                    if (getActivity() != null) {
                        // A null message falls back to the generic connection error.
                        if (message == null) message = getString(R.string.error_connection);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    goBack();
                }
            });
        }
    }

    private void hideAlertDialog() {
        HelperMethods.dismissDialog(alertDialog);
    }

    public void setMapMarkers() {
        // Reads the activity's order rather than currentOrder.
        Order order = ((MainActivity) getActivity()).getOrder();
        if (order != null) {
            //Pickup location
            if (order.pickupLat != 0 && order.pickupLng != 0) {
                // The camera zooms to level 15 on the pickup; the destination gets a pin but no
                // camera move.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(order.pickupLat, order.pickupLng), 15.f));
                googleMap.addMarker(new MarkerOptions().position(new LatLng(order.pickupLat, order.pickupLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
            }
            //Destination location
            if (order.dropOffLat != 0 && order.dropOffLng != 0) {
                googleMap.addMarker(new MarkerOptions().position(new LatLng(order.dropOffLat, order.dropOffLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_pin)));
            }
        }
    }

    private void listenOnOrder() {
        if (currentOrder != null) {
            orderStatusEventListener = FirebaseHelper.getInstance().listenOnOrderStatus(currentOrder.orderID, new GenericCallback() {
                @Override
                public void onSuccess(Object result, String message) {
                    if (result != null) {
                        Log.d(TAG, "listenOnOrder:status " + result.toString());
                        currentOrder.status = result.toString();
                        // Picking up means a driver accepted. The listener is removed first so
                        // that no later status reaches this screen, and then the driver ID is
                        // fetched.
                        if (currentOrder.status.equals(Constants.TripStatus.PICKING_UP.getValue())) {
                            removeOrderListener();
                            FirebaseHelper.getInstance().getCurrentOrderDriverID(currentOrder.orderID, new GenericCallback() {
                                @Override
                                public void onSuccess(Object driverID, String message) {
                                    // The ID is stored before the swap, so onResume also forwards,
                                    // as it does when this screen is not resumed now.
                                    // A non-numeric value throws NumberFormatException.
                                    currentOrder.driverID = Long.parseLong(driverID.toString());
                                    HelperMethods.dismissDialog(alertDialog);
                                    // When the screen is not resumed, the accepted-driver alert is
                                    // not shown and the swap waits for onResume.
                                    if (!isResumed()) return;
                                    ((MainActivity) getActivity()).setDriverAcceptedDialog(((BaseActivity) getActivity())
                                            .showAndGetAlertWithMessage(getString(R.string.driverAccepted)));
                                    // The bundle uses the key order, the same key as in onResume.
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("order", currentOrder);
                                    ((BaseActivity) getActivity()).replaceFragment(bundle);
                                }

                                @Override
                                public void onError(Object result, String message) {
                                    // Failing to read the driver ID is handled like having no
                                    // driver.
                                    goBack();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(Object result, String message) {
                    // A listener error also ends the request.
                    goBack();
                }
            });
        }
    }

    /**
     * Common exit for every failure and no-driver result. The dialog is always closed; the alert
     * and the back press happen only while the main activity is still present.
     */
    private void goBack() {
        Log.d(TAG, "dispatch go back");
        hideAlertDialog();
        if (getMainActivity() != null) {
            getMainActivity().showAlertWithMessage(getString(R.string.driver_not_available));
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // Closing the dialog here keeps it from outliving the view it was shown over.
        hideAlertDialog();
    }
}
