/*
 * Drives the whole new-order flow through the real screens under Robolectric. It runs from the
 * intro's new-order button through sender details, recipient details and the drop-off map, to the
 * driver request, the rating and the invitation. A Geocoder shadow and a test contacts provider
 * supply addresses and a contact, and each test signs in and places the device in setUp. The
 * private step helpers chain: toRating calls toRequest, which calls toDropOff, toRecipient and
 * toSender, and start launches the activity only once per test. Assertions read the fragment in
 * the container, the latest dialog or toast, and the database through DatabaseServer.
 */
package com.soltetro.soltetro.fragments;

import static com.soltetro.soltetro.AppHarness.LAT;
import static com.soltetro.soltetro.AppHarness.LNG;
import static com.soltetro.soltetro.AppHarness.PHONE;
import static com.soltetro.soltetro.AppHarness.idle;
import static com.soltetro.soltetro.AppHarness.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DatabaseServer;
import com.google.firebase.remoteconfig.RemoteConfigServer;
import com.google.firebase.storage.FirebaseStorage;
import com.soltetro.soltetro.AppHarness;
import com.soltetro.soltetro.Constants;
import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.activities.PlaceSearchActivity;
import com.soltetro.soltetro.activities.WhatsAppActivity;
import com.soltetro.soltetro.helpers.FirebaseRemoteConfigHelper;
import com.soltetro.soltetro.models.Order;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;
import sa.soltetro.tawseelcommon.utils.PhoneUtils;

/** Issue 4: the new-order flow from the intro screen to the rating, driven through the real screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewOrderFlowTest.AddressShadow.class)
public class NewOrderFlowTest {
    /**
     * Remote-config key read by the driver request. One test sets it to "1", so setUp saves its
     * value and tearDown writes it back.
     */
    private static final String TIMEOUT = "requestTimeoutInSeconds";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The key's value before the test, restored after it whatever the test changed.
     */
    private String timeout;

    /** Robolectric's ShadowGeocoder answers only on an instance the test holds; the app makes a new Geocoder per lookup. */
    @Implements(Geocoder.class)
    public static class AddressShadow {
        /**
         * Reports a geocoder as available so the app goes on to ask for an address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Every lookup returns one address whose line is place(lat, lng), so the text the app
         * shows tells which point it reverse-geocoded: 24.75, 46.70 gives "24.7500, 46.7000".
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.ROOT);
            address.setAddressLine(0, place(lat, lng));
            return Collections.singletonList(address);
        }
    }

    /** The phone's contacts: one person, number as typed. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Whatever URI or selection is asked for, returns the same single row of name then number.
         * MatrixCursor accepts the row only if the projection has exactly two columns, in that
         * order of use.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Noura Ali", "+966 55 123-4567"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The flow only queries contacts, so the remaining operations return nothing and
            // change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHarness.signedInDevice();
        // Grants the permissions that the contact picker, camera and gallery steps need, so their
        // intents are started without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the provider above under the contacts authority, so the app's query of a
        // picked phone URI reaches query().
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Saved before any test changes it; null if the key is not set, and tearDown writes that
        // back as well.
        timeout = RemoteConfigServer.get(TIMEOUT);
    }

    @After
    public void tearDown() {
        RemoteConfigServer.set(TIMEOUT, timeout);
    }

    static String place(double lat, double lng) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale. Four decimals
        // match the Geocoder shadow, so place() gives exactly the address text the app should
        // show.
        return String.format(Locale.ROOT, "%.4f, %.4f", lat, lng);
    }

    private void start() throws Exception {
        // The current client is loaded after launch and later steps read it, so start waits for
        // it.
        controller = AppHarness.launch(AppHarness.launcherIntent());
        activity = controller.get();
        idleUntil(() -> CustomApplication.getCurrentUser() != null);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Sets the text directly with no idle; the click that follows idles the looper and runs any
     * pending work.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(View view, float x) {
        // Sends only an ACTION_UP at (x, 1). With x = 1 or x = getRight(), the two ends of a field
        // are hit, which the name fields and the search field react to.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    private ShadowActivity.IntentForResult started() {
        // Pops the next activity started for a result, so each call uses up one started intent.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The message of the dialog shown last (then closed), or null. */
    private static String alert() {
        // Reads android.R.id.message, so it suits plain message dialogs. Dismissing it makes a
        // later alert() return null, or a newer dialog, instead of this one again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private boolean red(int id) {
        // An invalid field is shown by a red stroke on its GradientDrawable background; the stroke
        // colour is compared with the app's red.
        GradientDrawable border = (GradientDrawable) view(id).getBackground();
        return shadowOf(border).getStrokeColor() == activity.getResources().getColor(R.color.red);
    }

    private static Bitmap bitmap(ImageView image) {
        // Null when the image view holds no bitmap, as after the image is deleted.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static void writePng(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            // Writes an 8x8 all-black PNG and closes the stream, including one the caller opened
            // through the content resolver.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", o);
        }
    }

    private File png() throws Exception {
        // A new temp file each call, so tests do not share image files.
        File file = File.createTempFile("parcel", ".png");
        writePng(Files.newOutputStream(file.toPath()));
        return file;
    }

    private boolean imageShown() {
        // An image counts as shown when the cancel view is visible with the delete text and the
        // package image holds a bitmap. Loading happens later, so callers poll this with
        // idleUntil.
        return view(R.id.cancel).getVisibility() == View.VISIBLE && text(R.id.cancel).equals(activity.getString(R.string.delete))
                && bitmap(view(R.id.packageImage)) != null;
    }

    private void pickFromGallery(File file) throws Exception {
        // The gallery pick must target the external images URI; the result is answered with a
        // plain file URI, the way a picker returns its choice.
        click(R.id.goToLibrary);
        ShadowActivity.IntentForResult pick = started();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(this::imageShown);
    }

    private void toSender() throws Exception {
        // The activity is launched only on a test's first step, so cancelOnAnyStep can restart the
        // flow in the same activity.
        if (activity == null) start();
        click(R.id.newOrderButton);
    }

    private void toRecipient() throws Exception {
        toSender();
        // Only the details are typed, so with the default sender type the name and phone must
        // already be valid for Next to pass.
        type(R.id.detailsEditText, "Keys");
        click(R.id.nextButton);
    }

    private GoogleMap toDropOff() throws Exception {
        toRecipient();
        // Next is pressed with nothing typed, so the recipient's default type must pass validation
        // as it is.
        click(R.id.nextButton);
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(R.id.mapview)).getMapAsync(googleMap -> map[0] = googleMap);
        // The map is obtained through getMapAsync. The start button is enabled only once the
        // screen is ready, so both are awaited before the map is handed back.
        idleUntil(() -> map[0] != null && view(R.id.startButton).isEnabled());
        return map[0];
    }

    private void moveTo(GoogleMap map, double lat, double lng) throws Exception {
        // Moving the camera sets the drop-off. The wait ends when the search field shows the
        // geocoded centre, for example "24.7500, 46.7000" for 24.75, 46.70, and start is enabled
        // again.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        idleUntil(() -> text(R.id.search).trim().equals(place(lat, lng)) && view(R.id.startButton).isEnabled());
    }

    private String toRequest() throws Exception {
        // 24.75, 46.70 lies about 4 km from the device fix 24.7136, 46.6753, far enough to pass
        // the minimum spacing that a drop-off left at the pickup fails.
        moveTo(toDropOff(), 24.75, 46.70);
        type(R.id.notesText, "Gate 3");
        click(R.id.startButton);
        // Leaving the map screen means the order was saved; its ID is then read from
        // MainActivity's order.
        idleUntil(() -> !(shown() instanceof RecipientLocationFragment));
        return activity.getOrder().orderID;
    }

    private Order toRating() throws Exception {
        toRequest();
        // The seed's available driver accepts, so the rating screen follows, and the accepted
        // alert must be the dialog on top.
        idleUntil(() -> shown() instanceof RatingFragment);
        assertEquals(activity.getString(R.string.driverAccepted), alert());
        // Returns the order passed to the rating screen in its arguments, which carries the
        // assigned driver.
        return shown().getArguments().getParcelable("order");
    }

    /** Rates the driver; returns the invite dialog that follows. */
    private AlertDialog rate(float stars) throws Exception {
        ((RatingBar) view(R.id.ratingDriver)).setRating(stars);
        // Stars are set on the bar before the click, so evaluate reads the value that was just
        // set.
        click(R.id.evaluateButton);
        // The invite dialog appears once the rating has been handled. Its message must begin with
        // the invite text carrying the referral discount as a percentage.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith(activity.getString(R.string.invite_friends, Settings.referredByDiscountPercentage + "%")));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Object db(String path) {
        // All app data sits under the v2 root, so callers give paths relative to it.
        return DatabaseServer.read("v2/" + path);
    }

    private static void removeAvailableDrivers() {
        Map<String, Object> none = new HashMap<>();
        // Writing null removes the node, so dispatch finds no driver and the order stays in the
        // search.
        none.put("v2/dispatch/availableDriversCurrentLocation", null);
        DatabaseServer.update(none);
    }

    @Test
    public void newOrderStartsAtTheDeviceLocation() throws Exception {
        toSender();

        assertTrue(shown() instanceof SenderDetailsFragment);
        Order order = activity.getOrder();
        // A delta of 0 requires the exact coordinates placed on the device.
        assertEquals(LAT, order.clientLat, 0);
        assertEquals(LNG, order.clientLng, 0);
        assertEquals(LAT, order.pickupLat, 0);
        assertEquals(LNG, order.pickupLng, 0);
    }

    @Test
    public void withoutALocationTheClientIsToldAndAskedToEnableIt() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // No last fix and GPS off, so MainActivity has no location to hand to the intro screen.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        toSender();

        assertTrue(shown() instanceof IntroFragment);
        assertNull(activity.getOrder());
        assertEquals(activity.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());
        // The prompt raised by showGapsAlertDialogIfNotEnable.
        assertEquals(activity.getString(R.string.enable_location), alert());
    }

    @Test
    public void eachSenderTypeShowsItsOwnTexts() throws Exception {
        toSender();
        int[] radios = {R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3};
        // Going from the last type down makes every setChecked an actual change, including radio0
        // last, so each fires the selection listener.
        for (int i = radios.length - 1; i >= 0; i--) {
            ((RadioButton) view(radios[i])).setChecked(true);
            // Index i of each string array belongs to radio button i.
            assertEquals(array(R.array.sender_name_labels)[i], text(R.id.senderName));
            assertEquals(array(R.array.sender_name_placeholders)[i], ((TextView) view(R.id.senderNameEditText)).getHint().toString());
            assertEquals(array(R.array.package_details_labels)[i], text(R.id.details));
            assertEquals(array(R.array.details_placeholders)[i], ((TextView) view(R.id.detailsEditText)).getHint().toString());
            assertEquals(array(R.array.package_image_labels)[i], text(R.id.packageImageTitle));
        }
    }

    private String[] array(int id) {
        return activity.getResources().getStringArray(id);
    }

    @Test
    public void senderFieldsAreCheckedInTurnAndOnlyMeAndAnotherPersonNeedAPhone() throws Exception {
        toSender();
        // Fields are checked in turn: name, then phone, then phone format, then details. Each
        // failure shows its own alert and turns only that field red.
        type(R.id.senderNameEditText, "");
        click(R.id.nextButton);
        assertEquals(array(R.array.name_validation_texts)[0], alert());
        assertTrue(red(R.id.senderNameEditText));

        type(R.id.senderNameEditText, "Sara");
        type(R.id.phoneNumberEditText, "");
        click(R.id.nextButton);
        assertEquals(activity.getString(R.string.validation) + " " + activity.getString(R.string.phoneNumber), alert());
        assertTrue(red(R.id.phoneNumberEditText));
        assertFalse(red(R.id.senderNameEditText));

        // Five digits fail the phone format check.
        type(R.id.phoneNumberEditText, "12345");
        click(R.id.nextButton);
        assertEquals(activity.getString(R.string.notValidPhone), alert());

        // A local number starting 05 passes, so the still-empty details are refused next.
        type(R.id.phoneNumberEditText, "0551234567");
        click(R.id.nextButton);
        assertEquals(array(R.array.details_validation_texts)[0], alert());
        assertTrue(red(R.id.detailsEditText));

        ((RadioButton) view(R.id.radio1)).setChecked(true);
        // The second type still requires a phone.
        type(R.id.phoneNumberEditText, "");
        click(R.id.nextButton);
        assertEquals(activity.getString(R.string.validation) + " " + activity.getString(R.string.phoneNumber), alert());

        ((RadioButton) view(R.id.radio2)).setChecked(true);
        // The third type, saved as "store", needs no phone: Next passes with the phone empty, and
        // senderPhone is saved as an empty string.
        type(R.id.senderNameEditText, "Corner Shop");
        type(R.id.detailsEditText, "Order 17");
        click(R.id.nextButton);
        assertTrue(shown() instanceof RecipientDetailsFragment);
        assertEquals("store", activity.getOrder().senderType);
        assertEquals("", activity.getOrder().senderPhone);
    }

    @Test
    public void pickedContactsFillTheSenderAndTheRecipient() throws Exception {
        toSender();
        ((RadioButton) view(R.id.radio1)).setChecked(true);
        // A tap at the left end of the name field opens the contact picker. The contact's number,
        // written with a plus, spaces and a dash, arrives as the twelve digits starting with the
        // country code.
        pickContact(R.id.senderNameEditText);
        assertEquals("Noura Ali", text(R.id.senderNameEditText));
        assertEquals("966551234567", text(R.id.phoneNumberEditText));

        type(R.id.detailsEditText, "Keys");
        click(R.id.nextButton);
        ((RadioButton) view(R.id.radio1)).setChecked(true);
        pickContact(R.id.recipientNameEditText);
        assertEquals("Noura Ali", text(R.id.recipientNameEditText));
        assertEquals("966551234567", text(R.id.phoneNumberEditText));
    }

    private void pickContact(int nameField) {
        tap(view(nameField), 1);
        ShadowActivity.IntentForResult pick = started();
        // The picker must query phone data.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        Uri contact = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
        // Any phone URI will do, because the test provider returns its one row for every query;
        // the appended ID is never read.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
    }

    @Test
    public void galleryAndCameraImagesShowAndDeleteRemovesThem() throws Exception {
        toSender();
        // Delete hides the cancel view, empties the image and clears the image path MainActivity
        // keeps.
        pickFromGallery(png());
        click(R.id.cancel);
        assertEquals(View.GONE, view(R.id.cancel).getVisibility());
        assertNull(bitmap(view(R.id.packageImage)));
        assertNull(activity.getPackageImageFilePath());

        click(R.id.takePhoto);
        ShadowActivity.IntentForResult capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(activity.getContentResolver().openOutputStream(output));
        // The camera result carries no data, so the image can only be read from the EXTRA_OUTPUT
        // URI the app supplied.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idleUntil(this::imageShown);
    }

    @Test
    public void nextUploadsTheImageAndTheValuesComeBack() throws Exception {
        toSender();
        File file = png();
        pickFromGallery(file);
        File video = File.createTempFile("parcel", ".mp4");
        // A small .mp4 file that is not an image. Setting its path must bring up the invalid-photo
        // toast and leave the gallery image in place.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ((SenderDetailsFragment) shown()).setImageFilePath(video.getPath());
        assertEquals(activity.getString(R.string.invalid_photo), ShadowToast.getTextOfLatestToast());
        ((RadioButton) view(R.id.radio1)).setChecked(true);
        type(R.id.senderNameEditText, "Omar");
        type(R.id.phoneNumberEditText, "0551234567");
        type(R.id.detailsEditText, "Keys");
        // Next uploads the image before moving on, so the recipient screen is awaited and not
        // expected at once.
        click(R.id.nextButton);
        idleUntil(() -> shown() instanceof RecipientDetailsFragment);

        Order order = activity.getOrder();
        assertTrue(order.hasImage);
        assertEquals("person", order.senderType);
        assertEquals("966551234567", order.senderPhone);
        // The upload sits at orders/{orderID}/client in the bucket, read with a 1 MiB (1 << 20)
        // limit. Its bytes must equal the gallery file's, so the refused video replaced nothing.
        byte[] stored = FirebaseStorage.getInstance().getReferenceFromUrl(Constants.bucketName)
                .child("orders").child(order.orderID).child("client").getBytes(1 << 20).getResult();
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored);

        // Back returns to the sender screen with every value restored from the order: the chosen
        // type and its labels, the texts, and the image.
        activity.getBack().performClick();
        idle();
        assertTrue(shown() instanceof SenderDetailsFragment);
        assertTrue(((RadioButton) view(R.id.radio1)).isChecked());
        assertEquals(array(R.array.sender_name_labels)[1], text(R.id.senderName));
        assertEquals("Omar", text(R.id.senderNameEditText));
        // Compared after validatePhoneNo, since the field may show the number in a different form
        // than the stored one.
        assertEquals("966551234567", PhoneUtils.validatePhoneNo(text(R.id.phoneNumberEditText)));
        assertEquals("Keys", text(R.id.detailsEditText));
        idleUntil(this::imageShown);
    }

    @Test
    public void recipientSelfFillsTheClientAndTheOtherTypeClears() throws Exception {
        toRecipient();
        assertTrue(shown() instanceof RecipientDetailsFragment);
        ((RadioButton) view(R.id.radio1)).setChecked(true);
        // Another type starts with empty fields; switching back to self fills in the client's name
        // and phone.
        assertEquals("", text(R.id.recipientNameEditText));
        assertEquals("", text(R.id.phoneNumberEditText));

        ((RadioButton) view(R.id.radio0)).setChecked(true);
        assertEquals("Sara Ahmed", text(R.id.recipientNameEditText));
        assertEquals(PHONE, PhoneUtils.validatePhoneNo(text(R.id.phoneNumberEditText)));
    }

    @Test
    public void recipientNeedsANameAndAValidPhone() throws Exception {
        toRecipient();
        ((RadioButton) view(R.id.radio1)).setChecked(true);
        // Recipient fields are checked in turn: name, then phone, then phone format, each failure
        // with its own alert.
        click(R.id.nextButton);
        assertEquals(activity.getString(R.string.validation) + " " + activity.getString(R.string.recipientNameTitle), alert());
        assertTrue(red(R.id.recipientNameEditText));

        type(R.id.recipientNameEditText, "Noura");
        click(R.id.nextButton);
        assertEquals(activity.getString(R.string.validation) + " " + activity.getString(R.string.phoneNumber), alert());
        assertTrue(red(R.id.phoneNumberEditText));

        // Four digits fail the format check.
        type(R.id.phoneNumberEditText, "0512");
        click(R.id.nextButton);
        assertEquals(activity.getString(R.string.notValidPhone), alert());

        type(R.id.phoneNumberEditText, "0551234567");
        click(R.id.nextButton);
        assertTrue(shown() instanceof RecipientLocationFragment);
        assertEquals("person", activity.getOrder().recipientType);
        assertEquals("966551234567", activity.getOrder().recipientPhone);
    }

    @Test
    public void theMapShowsThePickupAndMovingTheCameraSetsTheDropOff() throws Exception {
        GoogleMap map = toDropOff();
        // The pickup marker is read from the tag of the first child of the map view's child with
        // ID 1. It must sit on the device fix, whose geocoded text fills the search field.
        ViewGroup surface = ((MapView) view(R.id.mapview)).findViewById(1);
        Marker pickup = (Marker) surface.getChildAt(0).getTag();
        assertEquals(new LatLng(LAT, LNG), pickup.getPosition());
        assertEquals(place(LAT, LNG), text(R.id.search).trim());

        moveTo(map, 24.75, 46.70);
    }

    @Test
    public void placeSearchAndWhatsAppLocationMoveThePoint() throws Exception {
        GoogleMap map = toDropOff();
        // A tap at the left end of the search field opens place search, passing the current point
        // as extras.
        tap(view(R.id.search), 1);
        ShadowActivity.IntentForResult search = started();
        assertEquals(PlaceSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(LAT, search.intent.getDoubleExtra(PlaceSearchActivity.EXTRA_LAT, 0), 0);
        // Answered with a LatLng under SELECTED_PLACE, as the search screen would; the field then
        // shows that point's geocoded text.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("SELECTED_PLACE", new LatLng(24.76, 46.71)));
        idleUntil(() -> text(R.id.search).trim().equals(place(24.76, 46.71)));

        // A tap at the right end opens WhatsAppActivity with request code 5. Its lat and lng
        // extras move the camera target exactly to that point.
        tap(view(R.id.search), view(R.id.search).getRight());
        ShadowActivity.IntentForResult whatsApp = started();
        assertEquals(5, whatsApp.requestCode);
        assertEquals(WhatsAppActivity.class.getName(), whatsApp.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(whatsApp.intent, Activity.RESULT_OK,
                new Intent().putExtra(WhatsAppActivity.EXTRA_LAT, 24.77).putExtra(WhatsAppActivity.EXTRA_LNG, 46.72));
        idleUntil(() -> text(R.id.search).trim().equals(place(24.77, 46.72)));
        assertEquals(new LatLng(24.77, 46.72), map.getCameraPosition().target);
    }

    @Test
    public void theNotesPanelOpensAndClosesAndBackClosesIt() throws Exception {
        toDropOff();
        View notes = view(R.id.notesLayout);
        // The info window toggles the notes panel open and shut.
        click(R.id.infoWindow);
        assertEquals(View.VISIBLE, notes.getVisibility());
        click(R.id.infoWindow);
        assertEquals(View.GONE, notes.getVisibility());

        // With the panel open, back closes the panel first and stays on the map screen.
        click(R.id.infoWindow);
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, notes.getVisibility());
        assertTrue(shown() instanceof RecipientLocationFragment);
    }

    @Test
    public void theMapTypeButtonSwitchesNormalAndSatellite() throws Exception {
        GoogleMap map = toDropOff();
        ViewGroup layout = view(R.id.mapLayout);
        // The map-type toggle is the last child of the map layout; each click flips between
        // satellite and normal.
        View mapType = layout.getChildAt(layout.getChildCount() - 1);
        mapType.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        mapType.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void aDropOffTooCloseToThePickupIsRefused() throws Exception {
        toDropOff();
        // Start with the drop-off still at the pickup breaks the minimum spacing, so nothing is
        // written under orders.
        click(R.id.startButton);

        assertEquals(activity.getString(R.string.min_spacing), alert());
        assertTrue(shown() instanceof RecipientLocationFragment);
        assertNull(db("orders"));
    }

    @Test
    public void startSavesTheOrderAndTheNearestDriverIsAssigned() throws Exception {
        String id = toRequest();
        Map<?, ?> saved = (Map<?, ?>) db("orders/" + id);
        // clientID is stored as a number, the phone's digits read as a Long.
        assertEquals(Long.valueOf(PHONE), saved.get("clientID"));
        assertEquals("Keys", saved.get("description"));
        // Drop-off longitude is kept under the key "Long".
        assertEquals(46.70, (Double) ((Map<?, ?>) saved.get("dropoffLocation")).get("Long"), 1e-9);
        assertEquals(place(24.75, 46.70), saved.get("dropoffAddress").toString().trim());
        assertEquals("Gate 3", saved.get("dropoffNotes"));
        // The status log is keyed by generated IDs; its first entry must carry the NEW status.
        Map<?, ?> log = (Map<?, ?>) ((Map<?, ?>) db("logs/orders/status/" + id)).values().iterator().next();
        assertEquals(Constants.TripStatus.NEW.getValue(), log.get("status"));
        // Client, pickup and drop-off are each also written under
        // locations/orders/{node}Locations/{id}, each with a g field.
        for (String node : new String[]{"client", "pickup", "dropoff"}) {
            assertNotNull(node, db("locations/orders/" + node + "Locations/" + id + "/g"));
        }

        idleUntil(() -> shown() instanceof RatingFragment);
        assertEquals(activity.getString(R.string.driverAccepted), alert());
        Order order = shown().getArguments().getParcelable("order");
        assertEquals(id, order.orderID);
        // The seed's nearest available driver, ID 101, is assigned, and the order's status becomes
        // PICKING_UP.
        assertEquals(Long.valueOf(101), order.driverID);
        assertEquals(Constants.TripStatus.PICKING_UP.getValue(), db("orders/" + id + "/status"));
        assertEquals("Khalid Omar", text(R.id.driverName));
        // the seed picture of driver 101 (stubs/backend/driver-101.png) is solid #1565C0
        idleUntil(() -> bitmap(view(R.id.img_driver)).getPixel(32, 32) == 0xFF1565C0);
    }

    @Test
    public void withNoDriverTheClientIsToldAndTheFlowGoesBack() throws Exception {
        // With no drivers and the key set to "1", remote config is fetched again before the order
        // so the request uses the new value.
        removeAvailableDrivers();
        RemoteConfigServer.set(TIMEOUT, "1");
        final Object[] fetched = new Object[1];
        FirebaseRemoteConfigHelper.getInstance().fetchRemoteConfig(AppHarness.recorder(fetched));
        idleUntil(() -> fetched[0] != null);
        String id = toRequest();

        idleUntil(() -> shown() instanceof RecipientLocationFragment);
        assertEquals(activity.getString(R.string.driver_not_available), alert());
        // The order is marked NO_DRIVERS_AVAILABLE and the flow returns to the map screen with an
        // alert.
        assertEquals(Constants.TripStatus.NO_DRIVERS_AVAILABLE.getValue(), db("orders/" + id + "/status"));
    }

    /** Puts the searched order at PICKING_UP as dispatch does, with or without its driver. */
    private void pickedUp(String id, Long driverID) {
        // Status and driver are written together in one update to the database.
        Map<String, Object> write = new HashMap<>();
        write.put("v2/orders/" + id + "/status", Constants.TripStatus.PICKING_UP.getValue());
        write.put("v2/orders/" + id + "/driverID", driverID);
        DatabaseServer.update(write);
    }

    @Test
    public void aPickedUpOrderWithoutItsDriverGoesBack() throws Exception {
        removeAvailableDrivers();
        String id = toRequest();
        // Waits until the order is searching before writing, so the change arrives while the app
        // is listening for it.
        idleUntil(() -> Constants.TripStatus.SEARCHING_ON_DRIVERS.getValue().equals(db("orders/" + id + "/status")));
        // PICKING_UP with no driver must be handled as if no driver had been found.
        pickedUp(id, null);

        idleUntil(() -> shown() instanceof RecipientLocationFragment);
        assertEquals(activity.getString(R.string.driver_not_available), alert());
    }

    @Test
    public void aDriverAcceptedWhileInTheBackgroundShowsTheRatingOnReturn() throws Exception {
        removeAvailableDrivers();
        String id = toRequest();
        idleUntil(() -> Constants.TripStatus.SEARCHING_ON_DRIVERS.getValue().equals(db("orders/" + id + "/status")));
        pickedUp(id, 101L);
        // the status is heard while on screen; the driver's ID arrives once the app is in the background
        while (!Constants.TripStatus.PICKING_UP.getValue().equals(activity.getOrder().status)) {
            // Runs main-looper tasks one at a time and stops as soon as the order shows
            // PICKING_UP, so the driver's ID is still queued when the activity is paused.
            shadowOf(activity.getMainLooper()).runOneTask();
        }
        // While stopped, the app must not switch to the rating; it stays on the request screen
        // until it is resumed.
        controller.pause().stop();
        idle();
        assertTrue(shown() instanceof RequestDriverFragment);

        controller.start().resume();
        idleUntil(() -> shown() instanceof RatingFragment);
    }

    @Test
    public void declineWhileSearchingCancelsTheOrder() throws Exception {
        removeAvailableDrivers();
        String id = toRequest();
        idleUntil(() -> Constants.TripStatus.SEARCHING_ON_DRIVERS.getValue().equals(db("orders/" + id + "/status")));
        // The progress dialog shown during the search; its negative button declines the request.
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.visibleTexts(searching.getWindow().getDecorView()).contains(activity.getString(R.string.requestingDriver)));
        ((ProgressDialog) searching).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        idleUntil(() -> shown() instanceof RecipientLocationFragment);
        assertFalse(searching.isShowing());
        // Declining cancels early. Status becomes CLIENT_EARLY_CANCELLED and isRunning false, the
        // order moves from the client's running reports to ended, and the request log records
        // CLIENT_CANCELED.
        assertEquals(Constants.TripStatus.CLIENT_EARLY_CANCELLED.getValue(), db("orders/" + id + "/status"));
        assertEquals(false, db("orders/" + id + "/isRunning"));
        assertNull(db("reports/clients/runningOrders/" + PHONE + "/" + id));
        assertNotNull(db("reports/clients/endedOrders/" + PHONE + "/" + id));
        Map<?, ?> request = (Map<?, ?>) ((Map<?, ?>) db("logs/orders/requests/" + id)).values().iterator().next();
        assertEquals(Constants.OrderRequestStatus.CLIENT_CANCELED.getValue(), request.get("status"));
    }

    @Test
    public void aRatingIsSavedAndDoneSharesTheInvitation() throws Exception {
        Order order = toRating();
        // With no stars set, the rating is refused with a toast and nothing is written.
        click(R.id.evaluateButton);
        assertEquals(activity.getString(R.string.notValidRating), ShadowToast.getTextOfLatestToast());
        assertNull(db("orders/" + order.orderID + "/driverRating"));

        type(R.id.detailsEditText, "Quick and kind");
        AlertDialog invite = rate(4);
        assertEquals(4.0, (Double) db("orders/" + order.orderID + "/driverRating"), 0);
        assertEquals("Quick and kind", db("orders/" + order.orderID + "/driverReview"));
        // Saving a rating also queues a task naming the order under processRatingForOrders.
        Map<?, ?> task = (Map<?, ?>) ((Map<?, ?>) db("queues/processRatingForOrders/tasks")).values().iterator().next();
        assertEquals(order.orderID, task.get("orderID"));

        // Positive shares the invitation through a chooser and returns to the intro. The short
        // link in the shared text must resolve in the backend to a long link ending with the
        // client's phone as referrer.
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shown() instanceof IntroFragment);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String link = shared.substring(shared.indexOf("https://links.example/")).split(" ")[0];
        assertTrue(Backend.longLink(link).endsWith("referrer=" + PHONE));
    }

    @Test
    public void cancellingTheInvitationReturnsToTheIntro() throws Exception {
        toRating();
        // Negative returns to the intro without starting any activity.
        rate(5).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(shown() instanceof IntroFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelOnAnyStepDropsTheOrderAndReturnsToTheIntro() throws Exception {
        // Each pass restarts from the intro in the same activity, since toSender launches only
        // when none exists yet; Cancel must drop the order and hide back at every step.
        for (int step = 0; step < 3; step++) {
            if (step == 0) toSender();
            else if (step == 1) toRecipient();
            else toDropOff();
            click(R.id.cancelButton);
            assertTrue(shown() instanceof IntroFragment);
            assertNull(activity.getOrder());
            assertEquals(View.GONE, activity.getBack().getVisibility());
        }
    }
}
