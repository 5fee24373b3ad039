/*
 * These tests exercise the FirebaseHelper singleton against the harness's fake database, storage
 * and auth, with a signed-in device set up before each test. Most helper methods answer through a
 * GenericCallback, so call() hands them a recorder slot and idles until a result lands there.
 * write() and read() go straight to the fake server, both to seed state and to check what the
 * helper wrote. runningOrder() and cancel() repeat the steps that dispatch and the request screen
 * take, so that trip lists, cancellation rules and request logs can be checked against realistic
 * order states.
 */
package com.soltetro.soltetro.helpers;

import static com.soltetro.soltetro.AppHarness.LAT;
import static com.soltetro.soltetro.AppHarness.LNG;
import static com.soltetro.soltetro.AppHarness.PHONE;
import static com.soltetro.soltetro.AppHarness.idle;
import static com.soltetro.soltetro.AppHarness.idleUntil;
import static com.soltetro.soltetro.AppHarness.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseServer;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.soltetro.soltetro.AppHarness;
import com.soltetro.soltetro.Constants;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.models.Driver;
import com.soltetro.soltetro.models.Order;
import com.soltetro.soltetro.models.Rider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperTest {
    /**
     * Unlike the share tests' path, this one has no trailing slash, so sub-paths are joined with
     * "/".
     */
    private static final String CLIENT = "v2/users/clients/" + PHONE;
    private FirebaseHelper helper;
    private Activity activity;

    /**
     * Lets the lambdas passed to call() throw checked exceptions.
     */
    private interface Call {
        void run(GenericCallback callback) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        AppHarness.signedInDevice();
        helper = FirebaseHelper.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the first non-null value the callback records, and the wait ends only once the slot
     * holds one.
     */
    private static Object call(Call call) throws Exception {
        final Object[] slot = new Object[1];
        call.run(recorder(slot));
        idleUntil(() -> slot[0] != null);
        return slot[0];
    }

    /**
     * Sets a single path through a one-entry update map.
     */
    private static void write(String path, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(path, value);
        DatabaseServer.update(map);
    }

    private static Object read(String path) {
        return DatabaseServer.read(path);
    }

    /** The entries of a log node, oldest first. */
    private static List<Map<?, ?>> log(String path) {
        List<Map<?, ?>> entries = new ArrayList<>();
        // TreeMap orders the entries by key. A missing node reads as null, and the constructor
        // then throws NullPointerException.
        for (Object entry : new TreeMap<>((Map<?, ?>) read(path)).values()) entries.add((Map<?, ?>) entry);
        return entries;
    }

    private static Location here() {
        Location location = new Location("gps");
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        return location;
    }

    private static Uri file(byte[] bytes) throws Exception {
        // Writes the bytes to a temporary file in the app's cache directory and passes it on as a
        // file Uri, the form the upload methods take.
        File file = File.createTempFile("image", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private static Set<String> ids(Object orders) {
        Set<String> ids = new HashSet<>();
        for (Object order : (List<?>) orders) ids.add(((Order) order).orderID);
        return ids;
    }

    /**
     * Client and pickup both sit at the harness location, with a fixed drop-off point.
     */
    private Order order() {
        Order order = new Order();
        order.clientLat = order.pickupLat = LAT;
        order.clientLng = order.pickupLng = LNG;
        order.dropOffLat = 24.6877;
        order.dropOffLng = 46.7219;
        return order;
    }

    /** An order the app saved, then put at status (and driver) as dispatch does, listed as running. */
    private String runningOrder(String status, Long driverID) throws Exception {
        final Order order = order();
        String id = (String) call(cb -> helper.setOrder(order, cb, activity));
        write("v2/orders/" + id + "/status", status);
        if (driverID != null) {
            write("v2/orders/" + id + "/driverID", driverID);
            // Only an order that has a driver takes that driver's running-order slot, and
            // cancelTrip is later checked to free it.
            write("v2/dispatch/driversRunningOrder/" + driverID, id);
        }
        // The runningOrders index entry is what the trip-list listener follows, so it is written
        // last, once the order node is complete.
        write("v2/reports/clients/runningOrders/" + PHONE + "/" + id, System.currentTimeMillis());
        return id;
    }

    /** Cancels as the request screen does: no driver known, cancellable while waiting or searching. */
    private Object cancel(String id) throws Exception {
        // The statuses from which the request screen allows a cancel; orders in any other status
        // must be refused.
        ArrayList<String> allowed = new ArrayList<>(Arrays.asList("WAITING_RESPONSE", "SEARCHING_ON_DRIVERS"));
        // A null driver id matches the request screen, which does not know the driver; the driver
        // recorded on the order still ends up in the log.
        return call(cb -> helper.cancelTrip(id, null, allowed, "CLIENT_EARLY_CANCELLED", here(), cb, activity));
    }

    @Test
    public void tripListsFollowTheirIndexesUntilRemoved() throws Exception {
        Object[] running = new Object[1];
        Object[] ended = new Object[1];
        // Both listeners deliver once straight away, and the empty-list assertions below confirm
        // that first delivery.
        ValueEventListener runningListener = helper.getCurrentTrips(recorder(running));
        ValueEventListener endedListener = helper.getEndedTrips(recorder(ended));
        idle();
        assertEquals(Collections.emptyList(), running[0]);
        assertEquals(Collections.emptyList(), ended[0]);

        String first = runningOrder("SEARCHING_ON_DRIVERS", null);
        String second = runningOrder("WAITING_RESPONSE", 101L);
        idle();
        assertEquals(new HashSet<>(Arrays.asList(first, second)), ids(running[0]));
        // Cancelling moves the order from the running index to the ended index, and both listeners
        // fire.
        cancel(first);
        assertEquals(Collections.singleton(second), ids(running[0]));
        assertEquals(Collections.singleton(first), ids(ended[0]));
        // an index entry whose order is gone is left out of the list
        running[0] = ended[0] = null;
        write("v2/reports/clients/runningOrders/" + PHONE + "/gone", 1L);
        write("v2/reports/clients/endedOrders/" + PHONE + "/gone", 1L);
        idle();
        assertEquals(Collections.singleton(second), ids(running[0]));
        assertEquals(Collections.singleton(first), ids(ended[0]));

        helper.removeCurrentTripsListener(runningListener);
        helper.removeEndedTrips(endedListener);
        running[0] = ended[0] = null;
        cancel(second);
        // Null means neither removed listener delivered for the second cancel.
        assertNull(running[0]);
        assertNull(ended[0]);
    }

    @Test
    public void isThereAnOrderRunning() throws Exception {
        assertEquals(false, call(helper::isThereAnOrderRunning));
        runningOrder("SEARCHING_ON_DRIVERS", null);
        assertEquals(true, call(helper::isThereAnOrderRunning));
    }

    @Test
    public void getOrderByIdReadsASavedOrder() throws Exception {
        final Order order = order();
        order.description = "Books";
        order.recipientName = "Omar";
        order.recipientPhone = "966512345678";
        order.dropOffNotes = "Gate 2";
        order.estimateCost = 25.5;
        order.estimateTime = 12.0;
        String id = (String) call(cb -> helper.setOrder(order, cb, activity));

        Order read = (Order) call(cb -> helper.getOrderById(id, cb));
        assertEquals(id, read.orderID);
        assertEquals("NEW", read.status);
        // The order's clientID is the signed-in client's number, held as a Long.
        assertEquals(Long.valueOf(966500000001L), read.clientID);
        assertEquals("Books", read.description);
        assertEquals("966512345678", read.recipientPhone);
        assertEquals("Gate 2", read.dropOffNotes);
        assertEquals(LNG, read.pickupLng, 0);
        assertEquals(46.7219, read.dropOffLng, 0);
        assertEquals(25.5, read.estimateCost, 0);
        assertEquals(12.0, read.estimateTime, 0);
        // setOrder itself marks the order running and stamps createdAt.
        assertTrue(read.isRunning);
        assertTrue(read.createdAt > 0);
    }

    @Test
    public void fareListenerReportsASetFareUntilRemoved() throws Exception {
        // The fare listener watches the fare field of a running order that already has a driver.
        String id = runningOrder("PICKING_UP", 101L);
        Object[] fare = new Object[1];
        helper.checkOnFareAdded(id, recorder(fare));
        idle();
        assertNull(fare[0]);
        write("v2/orders/" + id + "/fare", 18.5);
        idle();
        assertEquals(18.5, fare[0]);

        // Takes no argument, because the helper keeps the one fare listener itself.
        helper.removeFareListener();
        fare[0] = null;
        write("v2/orders/" + id + "/fare", 20.0);
        idle();
        assertNull(fare[0]);
    }

    @Test
    public void driverDataWithItsRatingAverage() throws Exception {
        Driver driver = (Driver) call(cb -> helper.getDriverData(101L, cb));
        assertEquals("Khalid Omar", driver.name);
        assertEquals(4.9, driver.rating.getAverage(), 0);
        // a whole-number average comes back from the database as an integer
        write("v2/users/drivers/101/rating/average", 5L);
        driver = (Driver) call(cb -> helper.getDriverData(101L, cb));
        assertEquals(5.0, driver.rating.getAverage(), 0);
    }

    @Test
    public void driverImageFromStorage() throws Exception {
        // A PNG signature plus one extra byte; that last byte differs between tests, so images
        // cannot be mixed up.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1};
        FirebaseStorage.getInstance().getReferenceFromUrl(Constants.bucketName).child("drivers/101/profilePic").putFile(file(image));
        assertArrayEquals(image, (byte[]) call(cb -> helper.getDriverImageFromStorage(101L, cb)));
        // Driver 103 has no picture stored, and the failure reaches the callback as the string
        // "error: Error".
        assertEquals("error: Error", call(cb -> helper.getDriverImageFromStorage(103L, cb)));
    }

    @Test
    public void packageImageUploadReadDelete() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 2};
        String id = (String) call(cb -> helper.uploadPackageImage(file(image), cb));
        assertArrayEquals(image, (byte[]) call(cb -> helper.getPackageImageFromStorage(id, cb)));
        assertEquals("Success", call(cb -> helper.deletePackageImage(id, cb)));
        assertEquals("error: Error", call(cb -> helper.getPackageImageFromStorage(id, cb)));
        // A second delete of the same image fails because the object is already gone.
        assertEquals("error: Error", call(cb -> helper.deletePackageImage(id, cb)));
        // A null Uri is reported through the callback as an error.
        assertEquals("error: Error", call(cb -> helper.uploadPackageImage(null, cb)));

        // A file one byte over 1 MiB uploads and gets an id, but reading it back reports an error.
        String big = (String) call(cb -> helper.uploadPackageImage(file(new byte[1024 * 1024 + 1]), cb));
        assertEquals("error: Error", call(cb -> helper.getPackageImageFromStorage(big, cb)));
    }

    @Test
    public void registeredClientLoadsAsActive() throws Exception {
        String phone = "966500000002";
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setUserPhone(phone);
        // A phone with no client node gives "not_registered" instead of a Rider.
        assertEquals("not_registered", call(helper::getClientData));
        assertEquals(true, call(cb -> helper.registerClient("Omar", phone, "omar@example.com", cb, activity)));

        Rider rider = (Rider) call(helper::getClientData);
        assertEquals("Omar", rider.name);
        assertEquals("omar@example.com", rider.email);
        assertEquals("ACTIVE", rider.accountStatus);
        // Registration also appends an accountStatus log entry with a numeric timestamp.
        Map<?, ?> entry = log("v2/logs/clients/accountStatus/" + phone).get(0);
        assertEquals("ACTIVE", entry.get("status"));
        assertTrue(entry.get("timestamp") instanceof Long);
    }

    @Test
    public void clientDataByAccountStatus() throws Exception {
        assertEquals("Sara Ahmed", ((Rider) call(helper::getClientData)).name);
        for (String status : new String[]{"INACTIVE", "BLOCKED"}) {
            write(CLIENT + "/accountStatus", status);
            // For a non-active account, getClientData returns the status string instead of a
            // Rider.
            assertEquals(status, call(helper::getClientData));
        }
    }

    @Test
    public void updateClientKeepsTheOtherFields() throws Exception {
        assertEquals(true, call(cb -> helper.updateClient("Sara A.", PHONE, "sara@mail.example", cb)));
        Map<?, ?> client = (Map<?, ?>) read(CLIENT);
        assertEquals("Sara A.", client.get("name"));
        assertEquals("sara@mail.example", client.get("email"));
        // The phone is stored with a leading plus, and fields not passed, such as accountStatus,
        // stay as they were.
        assertEquals("+" + PHONE, client.get("phone"));
        assertEquals("ACTIVE", client.get("accountStatus"));
    }

    @Test
    public void updateDeviceInfoKeepsTheOtherFields() {
        helper.updateDeviceInfo();
        Map<?, ?> client = (Map<?, ?>) read(CLIENT);
        // deviceInfo is a nested node holding the build model and the OS name.
        assertEquals(Build.MODEL, ((Map<?, ?>) client.get("deviceInfo")).get("model"));
        assertEquals("Android", ((Map<?, ?>) client.get("deviceInfo")).get("os"));
        assertNotNull(client.get("appVersion"));
        assertEquals("Sara Ahmed", client.get("name"));
    }

    @Test
    public void fcmTokensOfEveryDeviceAreKept() throws Exception {
        call(cb -> helper.saveFCMToken(PHONE, "token-a", cb, activity));
        call(cb -> helper.saveFCMToken(PHONE, "token-b", cb, activity));
        Map<String, Object> tokens = new HashMap<>();
        tokens.put("token-a", true);
        tokens.put("token-b", true);
        // Tokens are keys under fcmTokens, so a second device adds a key rather than replacing the
        // first.
        assertEquals(tokens, read(CLIENT + "/fcmTokens"));
    }

    @Test
    public void geoQueryEntersOnlyDriversInsideTheRadius() {
        final List<String> entered = new ArrayList<>();
        final boolean[] ready = {false};
        helper.setCenterLocationToGeoFire(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                entered.add(key);
            }

            @Override
            public void onKeyExited(String key) {
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
            }

            @Override
            public void onGeoQueryReady() {
                ready[0] = true;
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
            }
        }, LAT, LNG, 1.2);
        idle();
        assertTrue(ready[0]);
        assertEquals(Collections.singletonList("101"), entered);
    }

    @Test
    public void cancelTripOnlyFromAnAllowedStatus() throws Exception {
        String asked = runningOrder("WAITING_RESPONSE", 101L);
        // A successful cancel returns the new status and sets the order's status, clears
        // isRunning, moves the order between indexes and frees the driver's slot.
        assertEquals("CLIENT_EARLY_CANCELLED", cancel(asked));
        assertEquals("CLIENT_EARLY_CANCELLED", read("v2/orders/" + asked + "/status"));
        assertEquals(false, read("v2/orders/" + asked + "/isRunning"));
        assertNull(read("v2/reports/clients/runningOrders/" + PHONE + "/" + asked));
        assertNotNull(read("v2/reports/clients/endedOrders/" + PHONE + "/" + asked));
        assertNull(read("v2/dispatch/driversRunningOrder/101"));
        Map<?, ?> request = log("v2/logs/orders/requests/" + asked).get(0);
        // The request log records its own status value, CLIENT_CANCELED, together with the driver
        // read from the order.
        assertEquals("CLIENT_CANCELED", request.get("status"));
        assertEquals(101L, request.get("driverID"));

        String accepted = runningOrder("PICKING_UP", 102L);
        // PICKING_UP is not in the allowed list, so the cancel fails and the order, its status and
        // its running index stay untouched.
        assertEquals("error: Error", cancel(accepted));
        assertEquals("PICKING_UP", read("v2/orders/" + accepted + "/status"));
        assertNotNull(read("v2/reports/clients/runningOrders/" + PHONE + "/" + accepted));

        String searching = runningOrder("SEARCHING_ON_DRIVERS", null);
        assertEquals("CLIENT_EARLY_CANCELLED", cancel(searching));
        // With no driver on the order, the log entry has no driverID key at all, and the other
        // driver's slot is left alone.
        assertFalse(log("v2/logs/orders/requests/" + searching).get(0).containsKey("driverID"));
        assertEquals(accepted, read("v2/dispatch/driversRunningOrder/102"));
    }

    @Test
    public void orderRequestLogTakesALocationOrAGeoLocation() {
        helper.addLogOrderRequest("o1", 101L, "CLIENT_CANCELED", here());
        helper.addLogOrderRequest("o1", null, "CLIENT_CANCELED", new GeoLocation(21.5, 39.2));
        List<Map<?, ?>> entries = log("v2/logs/orders/requests/o1");
        // Both a Location and a GeoLocation are stored under "l" as a [lat, lng] list.
        assertEquals(Arrays.asList(LAT, LNG), ((Map<?, ?>) entries.get(0).get("location")).get("l"));
        assertEquals(Arrays.asList(21.5, 39.2), ((Map<?, ?>) entries.get(1).get("location")).get("l"));
        // Each entry also names the signed-in client as updatedBy.
        assertEquals(PHONE, entries.get(1).get("updatedBy"));
    }

    @Test
    public void firebaseUserTokenNamesTheSignedInClient() throws Exception {
        // The fake auth decodes the token to the signed-in client's phone.
        assertEquals(PHONE, FirebaseAuth.verifyIdToken((String) call(helper::getFirebaseUserToken)));
    }
}
