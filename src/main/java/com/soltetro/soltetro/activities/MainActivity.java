/*
 * Runs the whole client flow in one activity. onCreate wires up the toolbar, drawer and location
 * updates, and on a fresh start puts the intro step in the container. It then starts the app
 * version check (which leads to the invitation lookup), the client data load (which leads to the
 * status listener) and a device info update. Fragments move forward by calling replaceFragment,
 * which picks the next step from the type of the fragment shown. The order and the package image
 * path live here and are shared with those fragments. Pickers started here answer in
 * onActivityResult, and onDestroy stops location updates and the status listener.
 */
package com.soltetro.soltetro.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.soltetro.soltetro.Constants;
import com.soltetro.soltetro.CustomAlertDialog;
import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.LabelsRepository;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.fragments.IntroFragment;
import com.soltetro.soltetro.fragments.ProfileFragment;
import com.soltetro.soltetro.fragments.RatingFragment;
import com.soltetro.soltetro.fragments.RecipientDetailsFragment;
import com.soltetro.soltetro.fragments.RecipientLocationFragment;
import com.soltetro.soltetro.fragments.RequestDriverFragment;
import com.soltetro.soltetro.fragments.SenderDetailsFragment;
import com.soltetro.soltetro.fragments.ShareFragment;
import com.soltetro.soltetro.helpers.AppVersionHelper;
import com.soltetro.soltetro.helpers.FirebaseHelper;
import com.soltetro.soltetro.helpers.HelperMethods;
import com.soltetro.soltetro.helpers.InvitationListener;
import com.soltetro.soltetro.models.Driver;
import com.soltetro.soltetro.models.Order;
import com.soltetro.soltetro.models.Rider;
import com.soltetro.soltetro.network.APIConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The only screen host: toolbar, drawer and the new-order steps as fragments. It keeps the order
 * being made and hands pickers' results and location updates to the shown fragment.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    // RecipientLocationFragment reads the place search's result and starts WhatsAppActivity.
    public static final int REQUEST_PLACE = 1;
    /**
     * Request codes for the pickers started from this activity. onActivityResult tells their
     * results apart by these codes, so all five must stay distinct.
     */
    private static final int REQUEST_CONTACT = 2;
    private static final int REQUEST_GALLERY = 3;
    private static final int REQUEST_CAMERA = 4;
    /**
     * The WhatsAppActivity result arrives here under this code, and its coordinates go to
     * RecipientLocationFragment.setPlace.
     */
    public static final int REQUEST_WHATSAPP = 5;
    /**
     * FileProvider.getUriForFile throws unless this matches the authority of a provider declared
     * for the app.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.soltetro.soltetro.fileprovider";
    // The type ids stored with the order, in the order of LabelsRepository.TYPES (the radio labels).
    private static final String[] TYPE_IDS = {"me", "person", "store", "company"};

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView titleView;
    private TextView back;
    private TextView decline;

    private LocationManager locationManager;
    /**
     * Newest fix from either provider, or null until a last known location or the first update
     * arrives.
     */
    private Location location;
    /**
     * The order being built across the step fragments, which read and fill it through getOrder and
     * setOrder. cancelNewTrip sets it back to null.
     */
    private Order order;
    /**
     * Path of the package image picked in the sender step; cancelNewTrip clears it together with
     * the order.
     */
    private String packageImageFilePath;
    /**
     * Set just before the camera starts. With EXTRA_OUTPUT the picture goes to this file, and the
     * result only says whether it worked.
     */
    private String cameraFilePath;
    /**
     * Fragments register these views so onBackPressed can close or hide them before leaving the
     * screen; each may still be null.
     */
    private PopupWindow popupWindow;
    private View addressLayout;
    private View mapTypeButton;
    private View mapTypeParentLayout;
    /**
     * Dismissed in onDestroy so it is not left attached to a finished activity.
     */
    private Dialog driverAcceptedDialog;

    /**
     * Keeps the newest fix for getLocation and passes it on only when the shown fragment is itself
     * a LocationListener. The other callbacks are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
            Fragment shown = getShownFragment();
            if (shown instanceof LocationListener)
                ((LocationListener) shown).onLocationChanged(newLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar on the next line relies on this toolbar having been set.
        setSupportActionBar(toolbar);
        // Titles go to titleView through setActionBarTitle instead of the toolbar's own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = findViewById(R.id.toolbarTitle);
        back = findViewById(R.id.back);
        decline = findViewById(R.id.decline);
        // The toolbar's back view goes through onBackPressed, like the system back key, so it
        // closes the drawer, popup or notes panel first.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        drawerLayout = findViewById(R.id.drawerLayout);
        // syncState makes the toolbar's drawer icon match whether the drawer starts open or
        // closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without the permission, the request is made here, and onRequestPermissionsResult starts
        // the updates once it is granted.
        if (HelperMethods.checkIfLocationPermissionsGranted())
            startLocationUpdates();
        else
            ActivityCompat.requestPermissions(this, HelperMethods.PermissionsLocation, HelperMethods.RequestLocationId);

        // Only on a fresh start. After recreation the fragment manager brings back the shown step,
        // which a new intro would replace.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                    .replace(R.id.container, new IntroFragment()).commit();
        }

        checkAppVersion();
        loadClient();
        FirebaseHelper.getInstance().updateDeviceInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the location manager would keep calling a listener that refers to this
        // destroyed activity.
        locationManager.removeUpdates(locationListener);
        FirebaseHelper.getInstance().removeClientStatusListener();
        HelperMethods.dismissDialog(driverAcceptedDialog);
    }

    /**
     * The invitation is looked at only after the remote config fetch, which sets cloudFunctionsURL.
     */
    private void checkAppVersion() {
        final AppVersionHelper appVersionHelper = new AppVersionHelper(this);
        appVersionHelper.isUpdated(new GenericCallback() {
            @Override
            public void onSuccess(Object result, String message) {
                // Only an explicit false shows the update alert; a null result or any other value
                // does not.
                if (Boolean.FALSE.equals(result))
                    appVersionHelper.showUpdateVersionAlert();
                // The invitation lookup runs whether or not the update alert was shown, and on
                // error too.
                listenForInvitation();
            }

            @Override
            public void onError(Object result, String message) {
                listenForInvitation();
            }
        });
    }

    private void listenForInvitation() {
        InvitationListener.getInstance(this).listenForInvitation(new GenericCallback() {
            @Override
            public void onSuccess(Object referrer, String message) {
                // The referrer is passed on as text. The promotion result is only logged, with no
                // message for the user.
                APIConnector.getInstance(getApplicationContext()).addReferredPromotion(referrer.toString(), new GenericCallback() {
                    @Override
                    public void onSuccess(Object result, String message) {
                        Log.d(TAG, "referred promotion added " + result);
                    }

                    @Override
                    public void onError(Object result, String message) {
                        Log.e(TAG, "referred promotion failed " + message);
                    }
                });
            }

            @Override
            public void onError(Object result, String message) {
                Log.d(TAG, "no invitation");
            }
        });
    }

    /**
     * The status listener is added once the client is loaded: it marks the current user when the
     * account gets blocked.
     */
    private void loadClient() {
        FirebaseHelper.getInstance().getClientData(new GenericCallback() {
            @Override
            public void onSuccess(Object result, String message) {
                // A "Success" message means the result is the Rider. Otherwise the result is
                // compared to status strings: BLOCKED and INACTIVE each get their own alert, and
                // anything else, null included, gets the not-registered one. Only a loaded client
                // gets the status listener.
                if ("Success".equals(message)) {
                    CustomApplication.setCurrentUser((Rider) result);
                    listenForClientStatus();
                } else if (Constants.ClientPresenceStatus.BLOCKED.getValue().equals(result)) {
                    showAlertWithMessage(getString(R.string.account_blocked));
                } else if (Constants.ClientPresenceStatus.INACTIVE.getValue().equals(result)) {
                    showAlertWithMessage(getString(R.string.account_inactive));
                } else {
                    showAlertWithMessage(getString(R.string.account_not_registered));
                }
            }

            @Override
            public void onError(Object result, String message) {
                // A failed lookup is only logged; no alert is shown and no status listener is
                // added.
                Log.e(TAG, "client data failed " + message);
            }
        });
    }

    private void listenForClientStatus() {
        FirebaseHelper.getInstance().addClientStatusListener(new GenericCallback() {
            @Override
            public void onSuccess(Object result, String message) {
                // Every report is treated as a block, whatever result and message come with it.
                showAlertWithMessage(getString(R.string.account_blocked));
            }

            @Override
            public void onError(Object result, String message) {
            }
        });
    }

    private void startLocationUpdates() {
        // GPS is tried before network, and only providers the device has are used. The first
        // non-null last known location fills location, so GPS wins when both have one.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                if (location == null)
                    location = locationManager.getLastKnownLocation(provider);
                // Each provider sends updates with a minimum interval of 5000 ms and a minimum
                // distance of 10 m.
                locationManager.requestLocationUpdates(provider, 5000, 10, locationListener);
            }
        }
    }

    /**
     * The last known location, or null. Updates start here too when the permission came later.
     */
    public Location getLocation() {
        if (location == null && HelperMethods.checkIfLocationPermissionsGranted())
            startLocationUpdates();
        return location;
    }

    public void showGapsAlertDialogIfNotEnable() {
        // Only the GPS provider is checked. With it off, the alert offers the system location
        // settings even if network location is on; Cancel just closes it.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new CustomAlertDialog.Builder(this)
                    .setMessage(getString(R.string.enable_location))
                    .setPositiveButton(getString(R.string.location_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_button), null)
                    .show();
        }
    }

    private Fragment getShownFragment() {
        // Null until the first transaction in the container has run, since commit only schedules
        // it.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // Reordering lets a pop of many entries skip the screens in between (RequestDriverFragment
    // would send the order again when it comes up).
    private void showFragment(Fragment fragment) {
        // Added to the back stack so back returns to the previous step. commit throws once the
        // state is saved, which is why showRatingWithDriver checks isStateSaved first.
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * Intro -> sender -> recipient -> drop-off -> (order saved) request driver -> rating.
     */
    @Override
    public void replaceFragment(Bundle bundle) {
        // The next step depends only on the type of the fragment shown. From any other fragment,
        // such as profile, share or rating, nothing happens, and bundle is used only for the
        // rating step.
        Fragment shown = getShownFragment();
        if (shown instanceof IntroFragment) {
            showFragment(new SenderDetailsFragment());
        } else if (shown instanceof SenderDetailsFragment) {
            showFragment(new RecipientDetailsFragment());
        } else if (shown instanceof RecipientDetailsFragment) {
            showFragment(new RecipientLocationFragment());
        } else if (shown instanceof RecipientLocationFragment) {
            // The drop-off step does not move on by itself: the order is saved first, and
            // RequestDriverFragment comes only on success.
            saveOrderThenRequestDriver();
        } else if (shown instanceof RequestDriverFragment) {
            showRatingWithDriver(bundle);
        }
    }

    // The rating screen names the driver who took the order and shows the driver's picture; if
    // the driver can't be read, it opens without them. Once the state is saved it doesn't open:
    // RequestDriverFragment.onResume asks again.
    private void showRatingWithDriver(final Bundle bundle) {
        final RatingFragment ratingFragment = new RatingFragment();
        ratingFragment.setArguments(bundle);
        // The bundle must carry the accepted order under "order", with its driverID set.
        Order accepted = bundle.getParcelable("order");
        FirebaseHelper.getInstance().getDriverData(accepted.driverID, new GenericCallback() {
            @Override
            public void onSuccess(Object result, String message) {
                Driver driver = (Driver) result;
                // A null driver leaves both keys out. driverHasImage is false when hasImage is
                // null or false.
                if (driver != null) {
                    bundle.putString("driverNameValue", driver.name);
                    bundle.putBoolean("driverHasImage", Boolean.TRUE.equals(driver.hasImage));
                }
                if (!getSupportFragmentManager().isStateSaved()) showFragment(ratingFragment);
            }

            @Override
            public void onError(Object result, String message) {
                if (!getSupportFragmentManager().isStateSaved()) showFragment(ratingFragment);
            }
        });
    }

    // setOrder writes the new orderID into the order itself.
    private void saveOrderThenRequestDriver() {
        // The progress dialog covers the save and is dismissed on both outcomes.
        final ProgressDialog progress = HelperMethods.getProgressDialog(this);
        progress.show();
        FirebaseHelper.getInstance().setOrder(order, new GenericCallback() {
            @Override
            public void onSuccess(Object result, String message) {
                HelperMethods.dismissDialog(progress);
                showFragment(new RequestDriverFragment());
            }

            @Override
            public void onError(Object result, String message) {
                HelperMethods.dismissDialog(progress);
                // On failure the drop-off screen stays shown and only the connection alert
                // appears.
                showAlertWithMessage(getString(R.string.error_connection));
            }
        }, this);
    }

    public void goToIntroFragment() {
        // Pops every back stack entry, leaving the intro added in onCreate, which is not on the
        // back stack. Back is hidden because the intro has no earlier step.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        back.setVisibility(View.GONE);
    }

    public void cancelNewTrip() {
        // Clearing the order and the image path first makes the next trip start from an empty
        // order.
        setOrder(null);
        setPackageImageFilePath(null);
        goToIntroFragment();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Profile and share go on the back stack above the current step, so back returns to that
        // step. Other items only close the drawer.
        if (item.getItemId() == R.id.nav_profile)
            showFragment(new ProfileFragment());
        else if (item.getItemId() == R.id.nav_share)
            showFragment(new ShareFragment());
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected.
        return true;
    }

    public void checkNavigationViewItem(int id) {
        navigationView.setCheckedItem(id);
    }

    /**
     * Closes, in turn, the drawer, the image popup and the notes panel before leaving a screen.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else if (addressLayout != null && addressLayout.getVisibility() == View.VISIBLE) {
            // Hiding the panel brings back the map-type views. Each is null-checked because a
            // fragment may not have registered it.
            addressLayout.setVisibility(View.GONE);
            if (mapTypeButton != null)
                mapTypeButton.setVisibility(View.VISIBLE);
            if (mapTypeParentLayout != null)
                mapTypeParentLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    public void doLaunchContactPicker() {
        // Picking from the phone list returns a uri for one number, so onContactPicked can read
        // its display name and number columns.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CONTACT);
    }

    public void doLaunchGallery() {
        // The picked image is copied to the cache in onActivityResult before its path goes to the
        // sender step.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
    }

    public void doLaunchPictureCapture() {
        // A timestamped name gives each capture its own file in the app's cache directory.
        File file = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        cameraFilePath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The FileProvider uri with a write grant lets the camera app write into this private
        // file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * The result comes back to the fragment (its onActivityResult, request code 1).
     */
    public void doLaunchPlaceAutocomplete(LatLng near, Fragment fragment) {
        Intent intent = new Intent(this, PlaceSearchActivity.class);
        intent.putExtra(PlaceSearchActivity.EXTRA_LAT, near.latitude);
        intent.putExtra(PlaceSearchActivity.EXTRA_LNG, near.longitude);
        // near must not be null; its coordinates become the center of the search box.
        fragment.startActivityForResult(intent, REQUEST_PLACE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of requests a fragment started are passed on to it here.
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are dropped, whatever the request code.
        if (resultCode != RESULT_OK)
            return;
        Fragment shown = getShownFragment();
        // Contact results always go to onContactPicked, which checks the fragment itself. Gallery
        // and camera results need SenderDetailsFragment shown, and WhatsApp results need
        // RecipientLocationFragment; otherwise they are dropped. A gallery copy that failed passes
        // null as the path, and missing WhatsApp coordinates become 0.
        if (requestCode == REQUEST_CONTACT && data != null && data.getData() != null) {
            onContactPicked(data.getData(), shown);
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null && shown instanceof SenderDetailsFragment) {
            ((SenderDetailsFragment) shown).setImageFilePath(copyToCache(data.getData()));
        } else if (requestCode == REQUEST_CAMERA && shown instanceof SenderDetailsFragment) {
            ((SenderDetailsFragment) shown).setImageFilePath(cameraFilePath);
        } else if (requestCode == REQUEST_WHATSAPP && data != null && shown instanceof RecipientLocationFragment) {
            ((RecipientLocationFragment) shown).setPlace(data.getDoubleExtra(WhatsAppActivity.EXTRA_LAT, 0), data.getDoubleExtra(WhatsAppActivity.EXTRA_LNG, 0));
        }
    }

    private void onContactPicked(Uri uri, Fragment shown) {
        // The projection order fixes the columns: 0 is the display name and 1 is the number.
        Cursor cursor = getContentResolver().query(uri, new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // A null cursor means the query failed, and nothing is filled in.
        if (cursor == null)
            return;
        // An empty cursor fills in nothing but is still closed below.
        if (cursor.moveToFirst()) {
            String name = cursor.getString(0);
            // Contacts keep numbers as typed, e.g. "+966 50 000-0001".
            String number = String.valueOf(cursor.getString(1)).replaceAll("[^0-9+]", "");
            // After the filter, the example becomes "+966500000001". A null number turns into the
            // text "null" and then into an empty string. Name and number go to the sender or
            // recipient step, whichever is shown, and are otherwise dropped.
            if (shown instanceof SenderDetailsFragment) {
                ((SenderDetailsFragment) shown).setName(name);
                ((SenderDetailsFragment) shown).setPhoneNumber(number);
            } else if (shown instanceof RecipientDetailsFragment) {
                ((RecipientDetailsFragment) shown).setName(name);
                ((RecipientDetailsFragment) shown).setPhoneNumber(number);
            }
        }
        cursor.close();
    }

    /**
     * Copies a picked image into the cache dir; returns its path, or null when it can't be read.
     */
    private String copyToCache(Uri uri) {
        // The MIME type picks the extension: "image/png" gives "package_<millis>.png", and an
        // unknown type or extension falls back to "jpg".
        String type = getContentResolver().getType(uri);
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        File file = new File(getCacheDir(), "package_" + System.currentTimeMillis() + "." + (extension != null ? extension : "jpg"));
        // Try-with-resources closes both streams, even when copying fails.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies 8192-byte chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "picked image not copied", e);
            // The caller passes this null on as the image path.
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; a grant for the location request starts updates
        // here.
        if (requestCode == HelperMethods.RequestLocationId && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();
        // Every permission result is also handed to the shown fragment, so fragments see answers
        // to their own requests.
        Fragment shown = getShownFragment();
        if (shown != null)
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setActionBarTitle(int titleId) {
        titleView.setText(titleId);
    }

    /**
     * Fragments take these toolbar views to change them for their own step.
     */
    public TextView getBack() {
        return back;
    }

    public TextView getDeclineTextView() {
        return decline;
    }

    /**
     * Matches the label against the radio strings by position; for example, the radio3 text gives
     * "store". An unknown label gives null, whereas LabelsRepository falls back to the first type.
     */
    public String getTypeID(String label) {
        for (int i = 0; i < LabelsRepository.TYPES.length; i++) {
            if (getString(LabelsRepository.TYPES[i]).equals(label))
                return TYPE_IDS[i];
        }
        return null;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getPackageImageFilePath() {
        return packageImageFilePath;
    }

    public void setPackageImageFilePath(String packageImageFilePath) {
        this.packageImageFilePath = packageImageFilePath;
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    public void setAddressLayout(View addressLayout) {
        this.addressLayout = addressLayout;
    }

    public void setMapTypeButton(View mapTypeButton) {
        this.mapTypeButton = mapTypeButton;
    }

    public void setMapTypeParentLayout(View mapTypeParentLayout) {
        this.mapTypeParentLayout = mapTypeParentLayout;
    }

    public void setDriverAcceptedDialog(Dialog driverAcceptedDialog) {
        this.driverAcceptedDialog = driverAcceptedDialog;
    }
}
