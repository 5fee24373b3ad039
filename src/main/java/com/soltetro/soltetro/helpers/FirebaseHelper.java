/*
 * Wraps the Firebase Realtime Database, Storage, Auth and GeoFire calls that a client app makes
 * for delivery orders, with every database path built under the "v2" child of the root reference.
 * Most writes gather several absolute paths into one map and send it with updateChildren, so an
 * order, its status log and its report indexes change together or not at all. Every outcome goes
 * back through GenericCallback as an object plus a message string. Methods that attach continuous
 * listeners hand them back or keep them in fields, and the matching remove method must get the
 * same listener and rebuild the same path. Cancelling runs a status transaction first and then, if
 * it commits, a multi-path update that moves the order from the running index to the ended index.
 */
package com.soltetro.soltetro.helpers;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.firebase.geofire.core.GeoHash;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.soltetro.soltetro.Constants;
import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.models.Driver;
import com.soltetro.soltetro.models.Order;
import com.soltetro.soltetro.models.Rider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance holds the root reference, the storage handle and the listener/reference
 * pairs that an add method stores and its remove method reads back.
 */
public class FirebaseHelper {
    /**
     * Created eagerly when the class loads, so the constructor's Firebase setup runs on first use
     * of the class.
     */
    private static FirebaseHelper firebaseHelper = new FirebaseHelper();
    private static final String TAG = "FirebaseHelper";
    /**
     * Root of the default database. Every method appends "v2" before its own path, and
     * getReference exposes this root unchanged.
     */
    private DatabaseReference reference = null;
    /**
     * Set by checkOnFareAdded and read by removeFareListener. A second checkOnFareAdded call
     * replaces it, so only the newest fare listener can be removed through that method.
     */
    private ValueEventListener fareValueListener;
    /**
     * Paired with clientStatusReference. Both are assigned in addClientStatusListener before the
     * listener is attached.
     */
    private ValueEventListener clientStatusListener;
    private DatabaseReference clientStatusReference;
    /**
     * Kept in a field so the anonymous listener can refer to itself when it detaches from
     * clientDatabaseRef.
     */
    private ValueEventListener clientDataValueListener = null;
    private DatabaseReference clientDatabaseRef = null;
    /**
     * Storage handle used for package images and driver photos; each bucket reference is resolved
     * from Constants.bucketName.
     */
    private FirebaseStorage storage;

    /**
     * Fare node of the last order given to checkOnFareAdded; removeFareListener detaches
     * fareValueListener from it.
     */
    private DatabaseReference tripDetailsRef;

    /**
     * FirebaseDatabase.getInstance throws IllegalStateException when the default FirebaseApp has
     * not been initialized yet. In that case the app is initialized from the options in the app's
     * resources and the lookup is retried once.
     */
    public FirebaseHelper() {
        FirebaseDatabase currentDatabase;
        try {
            currentDatabase = FirebaseDatabase.getInstance();
        } catch (IllegalStateException e) {
            // Uses the application context from CustomApplication, so this works before any
            // activity exists.
            FirebaseApp.initializeApp(CustomApplication.getAppContext(), FirebaseOptions.fromResource(CustomApplication.getAppContext()));
            currentDatabase = FirebaseDatabase.getInstance();
        }
        // Only the root is kept; each method builds its own child path from it on every call.
        reference = currentDatabase.getReference();
        storage = FirebaseStorage.getInstance();
    }

    /**
     * Returns the eagerly created instance. The null branch builds a new helper, which re-runs the
     * database and storage lookups.
     */
    public static FirebaseHelper getInstance() {
        if (firebaseHelper == null) {
            firebaseHelper = new FirebaseHelper();
        }
        return firebaseHelper;
    }

    /**
     * Finds all available drivers in specific area
     * based on center [userLat, userLng] and radius circleRadius
     *
     * @param listener     function Geo Query Event Listener
     * @param userLat      user latitude
     * @param userLng      user longitude
     * @param circleRadius radius of query
     * @return the geo query with the listener attached
     */
    public GeoQuery setCenterLocationToGeoFire(GeoQueryEventListener listener, double userLat, double userLng, double circleRadius) {
        //reference holding the current locations of available drivers
        DatabaseReference refActiveRequests = reference.child("v2").child("dispatch").child("availableDriversCurrentLocation");
        //user location object
        GeoLocation myGeoLocation = new GeoLocation(userLat, userLng);
        //create or save geo location with reference
        GeoFire geoFire = new GeoFire(refActiveRequests);
        //find the approximate distances within a specific area
        GeoQuery geoQuery = geoFire.queryAtLocation(myGeoLocation, circleRadius);
        //add GeoQueryEventListener
        geoQuery.addGeoQueryEventListener(listener);
        // The query stays live, calling the listener as drivers enter, move in or leave the
        // circle, until the caller removes its listeners. GeoFire measures circleRadius in
        // kilometres.
        return geoQuery;
    }

    /**
     * Reads the runningOrders index for the stored phone once. It reports onSuccess(true) if any
     * value exists under it and onSuccess(false) if the node is absent, so both outcomes arrive
     * through onSuccess. Only a cancelled read gives onError(false).
     */
    public void isThereAnOrderRunning(final GenericCallback callback) {
        // The key is the stored phone with every "+" removed, for example "+123" becomes "123".
        DatabaseReference refRunningOrders = reference.child("v2").child("reports").child("clients").child("runningOrders")
                .child(Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone().replace("+", ""));
        ValueEventListener runningOrdersValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d(TAG, "isThereAnOrderRunning:onDataChange " + snapshot);
                if (snapshot != null && snapshot.getValue() != null) {
                    callback.onSuccess(true, "Success");
                } else {
                    callback.onSuccess(false, "Success");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(TAG, "isThereAnOrderRunning:onCancelled " + error.getMessage());
                callback.onError(false, "Error");
            }


        };
        // A single-value listener fires once with the current data and then detaches by itself, so
        // nothing needs removing.
        refRunningOrders.addListenerForSingleValueEvent(runningOrdersValueListener);
    }


    /**
     * push() makes a fresh order key on the client without writing anything. That key names the
     * storage folder and is returned on success, so the caller can put it in Order.orderID and
     * setOrder will then reuse it through getOrderID.
     */
    public void uploadPackageImage(Uri imageUri, final GenericCallback callback) {
        DatabaseReference orderRef = reference.child("v2").child("orders").push();
        final String orderID = orderRef.getKey();
        // orders/<orderID>/client is the same object path that deletePackageImage and
        // getPackageImageFromStorage resolve.
        StorageReference imageRef = storage.getReferenceFromUrl(Constants.bucketName).child("orders").child(orderID).child("client");
        setImageToStorage(imageRef, orderID, imageUri, callback);

    }

    /**
     * Uploads the file and reports either the order ID or an error. A null Uri reports onError at
     * once and starts no upload.
     */
    private void setImageToStorage(StorageReference imageRef, final String orderID, final Uri imageUri, final GenericCallback callback) {
        if (imageUri != null) {
            UploadTask uploadTask = imageRef.putFile(imageUri);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle unsuccessful uploads
                    Log.d("Soltetro", "setImageToStorage:onFailure " + exception);
                    callback.onError("Error", "Error");
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The result passed on is the order ID, not a download URL or the task
                    // snapshot.
                    callback.onSuccess(orderID, "Success");

                }
            });
        } else {
            callback.onError("Error", "Error");
        }
    }

    /**
     * Deletes the image stored for orderID. Success reports the string "Success" as the result,
     * and any failure, including a missing object, reports onError.
     */
    public void deletePackageImage(String orderID, final GenericCallback callback) {
        StorageReference imageRef = storage.getReferenceFromUrl(Constants.bucketName).child("orders").child(orderID).child("client");
        imageRef.delete()
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        callback.onSuccess("Success", "Success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        callback.onError("Error", "Error");
                    }
                });

    }

    /**
     * Downloads the whole package image into memory. The Storage client fails the task when the
     * object is larger than the given limit, so images over the limit reach onError(false) rather
     * than onSuccess.
     */
    public void getPackageImageFromStorage(String orderID, final GenericCallback callback) {
        StorageReference imageRef = storage.getReferenceFromUrl(Constants.bucketName).child("orders").child(orderID).child("client");
        // 1024 * 1024 = 1,048,576 bytes, the most getBytes will accept here.
        final long ONE_MEGABYTE = 1024 * 1024;
        imageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                callback.onSuccess(bytes, "Success");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                callback.onError(false, "Error");
            }
        });
    }

    /**
     * A push key is generated on the client and is time-ordered. Nothing is written, so two calls
     * for an order without an ID give two different keys. For example, an order whose orderID is
     * "" gets a new key, while one with an existing ID keeps it.
     */
    public String getOrderID(Order order) {
        String orderID;
        //Use the existing order ID, otherwise get a new one from push
        if (order != null && order.orderID != null && !order.orderID.isEmpty()) {
            orderID = order.orderID;
        } else {
            DatabaseReference orderRef = reference.child("v2").child("orders").push();
            orderID = orderRef.getKey();
        }
        return orderID;
    }

    /**
     * Creates order value in firebase database
     *
     * @param order
     * @param callback
     * @param activity
     */
    public void setOrder(final Order order, final GenericCallback callback, Activity activity) {
        // All paths below are relative to v2: the order node, one status log entry and three
        // GeoFire location nodes. updateChildren writes them in one atomic update.
        DatabaseReference newOrderRef = reference.child("v2");

        //get order id
        order.orderID = getOrderID(order);

        // push() only produces a unique child key for the log entry; the entry itself is written
        // through the shared map below.
        DatabaseReference orderLogRef = newOrderRef.child("logs/orders/status/" + order.orderID).push();
        String orderLogId = orderLogRef.getKey();

        // The GeoFire GeoLocation constructor rejects latitudes outside -90..90 and longitudes
        // outside -180..180 with IllegalArgumentException, which would stop the method before any
        // write.
        GeoLocation clientGeoLocation = new GeoLocation(order.clientLat, order.clientLng);
        GeoLocation pickupGeoLocation = new GeoLocation(order.pickupLat, order.pickupLng);
        GeoLocation dropOffGeoLocation = new GeoLocation(order.dropOffLat, order.dropOffLng);


        //main
        Map<String, Object> mapNewOrderId = new HashMap<>();

        Map<String, Object> mapNewOrderStatus = new HashMap<>();
        // A null or empty status defaults to NEW and is stored on the Order. The same value goes
        // into both the order node and the log entry.
        if (order.status == null || order.status.isEmpty()) {
            order.status = Constants.TripStatus.NEW.getValue();
        }
        mapNewOrderStatus.put("status", order.status);
        mapNewOrderStatus.put("isRunning", true);
        // The stored user phone must parse as a long. Otherwise NumberFormatException leaves this
        // method before updateChildren runs, so nothing is written.
        mapNewOrderStatus.put("clientID", Long.parseLong(Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone()));
        mapNewOrderStatus.put("description", order.description);
        mapNewOrderStatus.put("hasImage", order.hasImage);
        mapNewOrderStatus.put("recipientType", order.recipientType);
        mapNewOrderStatus.put("recipientName", order.recipientName);
        try {
            // The phone is stored as a number when it parses and as the original string otherwise.
            // For example "0791" is stored as 791, losing the leading zero, while "abc" stays the
            // string "abc".
            mapNewOrderStatus.put("recipientPhone", Long.parseLong(order.recipientPhone));
        } catch (Exception e) {
            mapNewOrderStatus.put("recipientPhone", order.recipientPhone);
        }
        mapNewOrderStatus.put("senderType", order.senderType);
        mapNewOrderStatus.put("senderName", order.senderName);

        try {
            // Same number-or-string rule as recipientPhone.
            mapNewOrderStatus.put("senderPhone", Long.parseLong(order.senderPhone));
        } catch (Exception e) {
            mapNewOrderStatus.put("senderPhone", order.senderPhone);
        }

        // Coordinates are stored here under "Lat" and "Long" keys; the GeoFire nodes further down
        // hold the same values in their own layout.
        Map<String, Object> mapNewClientLocation = new HashMap<>();
        mapNewClientLocation.put("Lat", order.clientLat);
        mapNewClientLocation.put("Long", order.clientLng);
        mapNewOrderStatus.put("clientLocation", mapNewClientLocation);


        Map<String, Object> mapNewPickUpLocation = new HashMap<>();
        mapNewPickUpLocation.put("Lat", order.pickupLat);
        mapNewPickUpLocation.put("Long", order.pickupLng);
        mapNewOrderStatus.put("pickupLocation", mapNewPickUpLocation);
        mapNewOrderStatus.put("pickupAddress", order.pickupAddress);
        mapNewOrderStatus.put("pickupNotes", order.pickupNotes);

        Map<String, Object> mapNewDropOffLocation = new HashMap<>();
        mapNewDropOffLocation.put("Lat", order.dropOffLat);
        mapNewDropOffLocation.put("Long", order.dropOffLng);
        mapNewOrderStatus.put("dropoffLocation", mapNewDropOffLocation);
        mapNewOrderStatus.put("dropoffAddress", order.dropOffAddress);
        mapNewOrderStatus.put("dropoffNotes", order.dropOffNotes);


        //estimate
        Map<String, Object> mapNewEstimate = new HashMap<>();
        // Estimate values are copied from the Order as they are; no computation happens here.
        mapNewEstimate.put("distance", order.estimateDistance);
        mapNewEstimate.put("cost", order.estimateCost);
        mapNewEstimate.put("maxCost", order.maxCost);
        mapNewEstimate.put("time", order.estimateTime);
        mapNewOrderStatus.put("estimate", mapNewEstimate);
        // ServerValue.TIMESTAMP is a placeholder that the server replaces with its own clock in
        // milliseconds when it applies the write.
        mapNewOrderStatus.put("createdAt", ServerValue.TIMESTAMP);
        // Stores the whole order object under one path key, so the update replaces the entire
        // orders/<id> node, not single fields.
        mapNewOrderId.put("orders/" + order.orderID, mapNewOrderStatus);


        //Log Status Order
        Map<String, Object> mapNewOrderStatusLog = new HashMap<>();
        mapNewOrderStatusLog.put("timestamp", ServerValue.TIMESTAMP);
        mapNewOrderStatusLog.put("status", order.status);
        // updatedBy keeps the phone string exactly as stored, unlike clientID, which is parsed to
        // a number.
        mapNewOrderStatusLog.put("updatedBy", Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone());
        mapNewOrderId.put("logs/orders/status/" + order.orderID + "/" + orderLogId, mapNewOrderStatusLog);


        // The three location nodes use the GeoFire layout from createLocationNode, so GeoFire
        // queries can run over client, pickup and drop-off points by order ID.
        mapNewOrderId.put("locations/orders/clientLocations/" + order.orderID, createLocationNode(clientGeoLocation));
        mapNewOrderId.put("locations/orders/pickupLocations/" + order.orderID, createLocationNode(pickupGeoLocation));
        mapNewOrderId.put("locations/orders/dropoffLocations/" + order.orderID, createLocationNode(dropOffGeoLocation));

        // Tying the listener to the activity means it is dropped when the activity stops, so the
        // callback may never fire if the write finishes after that.
        newOrderRef.updateChildren(mapNewOrderId)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        if (task.isSuccessful()) {
                            // Success returns the order ID, which may have been generated inside
                            // this call.
                            callback.onSuccess(order.orderID, "Success");
                        } else {
                            callback.onError(false, "Error");
                        }
                    }
                });


    }

    /**
     * Builds a GeoFire-style node (geohash "g" and coordinates "l")
     */
    public Map<String, Object> createLocationNode(GeoLocation geoLocation) {
        // Hashes the coordinates at the library's default precision. The "l" list keeps latitude
        // first and longitude second, as GeoFire reads it back.
        GeoHash geoHash = new GeoHash(geoLocation);
        Map<String, Object> geoNode = new HashMap<>();
        geoNode.put("g", geoHash.getGeoHashString());
        geoNode.put("l", Arrays.asList(geoLocation.latitude, geoLocation.longitude));
        return geoNode;
    }

    /**
     * Listener on Order Status
     *
     * @param orderId:  order id
     * @param callback: callback (onChange -  onSuccess || onCancelled - onError )
     */
    public ValueEventListener listenOnOrderStatus(final String orderId, final GenericCallback callback) {
        // Stays attached and reports the raw status value on every change, including null if the
        // status node is removed.
        ValueEventListener orderStatusValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d("FirebaseHelper", "FirebaseHelper:orderStatusChanged:success " + snapshot.getValue());
                callback.onSuccess(snapshot.getValue(), "Success");
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.d("FirebaseHelper", "FirebaseHelper:orderStatusChanged:Failure " + error);
                callback.onError(false, "Failure");
            }
        };
        // The caller keeps the returned listener and passes it with the same orderId to
        // removeOrderStatusListener, which rebuilds this path to detach it.
        DatabaseReference refOrderStatus = reference.child("v2").child("orders").child(orderId).child("status");
        refOrderStatus.addValueEventListener(orderStatusValueListener);
        return orderStatusValueListener;
    }

    /**
     * Reads the order node once and builds an Order from its children.
     */
    public void getOrderById(final String orderId, final GenericCallback callback) {
        ValueEventListener orderDetailsValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d("Soltetro", "FirebaseHelper:getOrderById " + snapshot.getValue());
                // A node's children arrive as a map. For an order that does not exist the value is
                // null, and that null is passed straight to the Order constructor.
                Order order = new Order((HashMap) snapshot.getValue(), orderId);
                callback.onSuccess(order, "Success");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read arrives through onSuccess with an empty-string result, so
                // callers can tell it apart only by the "Failure" message.
                callback.onSuccess("", "Failure");
            }
        };
        DatabaseReference tripDetailsRef = reference.child("v2").child("orders").child(orderId);
        tripDetailsRef.addListenerForSingleValueEvent(orderDetailsValueListener);
    }


    /**
     * Reads the driver node once. getValue(Driver.class) maps children onto Driver fields by name,
     * and a missing node gives a null driver that is still passed to onSuccess.
     */
    public void getDriverData(Long driverID, final GenericCallback callback) {
        ValueEventListener driverDataValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d("Soltetro", "FirebaseHelper:getDriverData " + snapshot.getValue());
                Driver driver = snapshot.getValue(Driver.class);
                callback.onSuccess(driver, "Success");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onError("", "Failure");
            }
        };
        Log.d("Soltetro", "FirebaseHelper:getDriverData " + driverID);
        // The Long becomes the key through string concatenation, for example 123 gives the child
        // "123".
        DatabaseReference driverDatabaseRef = reference.child("v2").child("users").child("drivers").child(driverID + "");
        driverDatabaseRef.addListenerForSingleValueEvent(driverDataValueListener);
    }

    /**
     * Fetches the driver's profilePic object with the same 1 MiB in-memory limit as package
     * images; larger or missing objects reach onError(false).
     */
    public void getDriverImageFromStorage(Long driverID, final GenericCallback callback) {
        StorageReference imageRef = storage.getReferenceFromUrl(Constants.bucketName).child("drivers").child(driverID + "").child("profilePic");
        final long ONE_MEGABYTE = 1024 * 1024;
        imageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                callback.onSuccess(bytes, "Success");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                callback.onError(false, "Error");
            }
        });
    }


    /**
     * Reads the client node for the stored phone once. There are three outcomes, all through
     * onSuccess. An INACTIVE or BLOCKED account gives the status value with "Failure". Any other
     * present status gives a Rider with "Success". A missing node or a missing accountStatus gives
     * "not_registered" with "Failure".
     */
    public void getClientData(final GenericCallback callback) {
        clientDataValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.e("Soltetro", "FirebaseHelper:getClientData " + snapshot.getValue());

                //remove listener if executed
                if (clientDatabaseRef != null && clientDataValueListener != null) {
                    clientDatabaseRef.removeEventListener(clientDataValueListener);
                }
                HashMap clientHashMap = (HashMap) snapshot.getValue();
                if (clientHashMap != null && clientHashMap.get("accountStatus") != null) {
                    // equals compares the stored value with the constants' values, so a status of
                    // another type or spelling counts as active and builds a Rider.
                    if (clientHashMap.get("accountStatus").equals(Constants.ClientPresenceStatus.INACTIVE.getValue()) || clientHashMap.get("accountStatus").equals(Constants.ClientPresenceStatus.BLOCKED.getValue())) {
                        callback.onSuccess(clientHashMap.get("accountStatus"), "Failure");
                    } else {
                        Rider client = new Rider(clientHashMap);
                        callback.onSuccess(client, "Success");
                    }
                } else {
                    callback.onSuccess("not_registered", "Failure");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onError("", "Failure");
                Log.e("Soltetro", "FirebaseHelper:getClientData " + databaseError.getMessage());

            }
        };
        Log.d("Soltetro", "FirebaseHelper:getClientData " + Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone());
        // Unlike isThereAnOrderRunning, this path uses the phone as stored, without removing "+".
        clientDatabaseRef = reference.child("v2").child("users").child("clients").child(Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone());
        clientDatabaseRef.addListenerForSingleValueEvent(clientDataValueListener);
    }


    /**
     * Each value is written to its own deep path rather than as one client object. updateChildren
     * replaces only the named leaves, so siblings such as fcmTokens survive a repeat registration.
     */
    public void registerClient(String name, String phoneNumber, String email, final GenericCallback callback, final Activity activity) {
        // The same server-timestamp placeholder serves both createdAt and the log entry; each is
        // resolved by the server when the update is applied.
        final Map<String, String> timestamp = ServerValue.TIMESTAMP;
        DatabaseReference refSetClient = reference.child("v2");

        Map<String, Object> deviceInfoMap = new HashMap<>();
        deviceInfoMap.put("manufacture", Build.MANUFACTURER);
        deviceInfoMap.put("model", Build.MODEL);
        deviceInfoMap.put("os", "Android");
        deviceInfoMap.put("osVersion", Build.VERSION.RELEASE);

        Map<String, Object> mapSetClient = new HashMap<>();
        mapSetClient.put("users/clients/" + phoneNumber + "/name", name);
        mapSetClient.put("users/clients/" + phoneNumber + "/email", email);
        mapSetClient.put("users/clients/" + phoneNumber + "/createdAt", timestamp);
        // A new client starts with a zero rating average, zero rating count and zero balance.
        mapSetClient.put("users/clients/" + phoneNumber + "/rating/average", 0);
        mapSetClient.put("users/clients/" + phoneNumber + "/rating/count", 0);
        mapSetClient.put("users/clients/" + phoneNumber + "/balance", 0);
        mapSetClient.put("users/clients/" + phoneNumber + "/accountStatus", Constants.ClientPresenceStatus.ACTIVE.getValue());
        // appVersion is the fixed string from getAppVersionCode, not a value read from the
        // installed package.
        mapSetClient.put("users/clients/" + phoneNumber + "/appVersion", getAppVersionCode());
        mapSetClient.put("users/clients/" + phoneNumber + "/deviceInfo", deviceInfoMap);

        // push() supplies only the log entry's key; the entry is written through the same update
        // as the profile.
        DatabaseReference orderLogAccountStatusNodeRef = refSetClient.child("logs/clients/accountStatus/" + phoneNumber).push();
        String orderLogAccountStatusId = orderLogAccountStatusNodeRef.getKey();
        Map<String, Object> mapNewClientAccountStatusLog = new HashMap<>();
        mapNewClientAccountStatusLog.put("timestamp", timestamp);
        mapNewClientAccountStatusLog.put("status", Constants.ClientPresenceStatus.ACTIVE.getValue());
        mapSetClient.put("logs/clients/accountStatus/" + phoneNumber + "/" + orderLogAccountStatusId, mapNewClientAccountStatusLog);
        refSetClient.updateChildren(mapSetClient)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            callback.onSuccess(true, "clientRegistered");
                        } else {
                            // An empty message is sent when the task has no exception; otherwise
                            // the exception's message is appended to it.
                            String message = "";
                            if (task.getException() != null) {
                                message += task.getException().getMessage();
                            }
                            callback.onError(null, message);
                        }
                    }
                });
    }


    /**
     * Writes name, email and phone as separate leaves, so other client fields are left alone. The
     * stored phone gets a "+" prefix, so phoneNumber is expected without one, for example "4477"
     * becomes "+4477".
     */
    public void updateClient(String name, String phoneNumber, String email, final GenericCallback callback) {
        DatabaseReference refUpdClient = reference.child("v2");
        Map<String, Object> mapSetClient = new HashMap<>();
        mapSetClient.put("users/clients/" + phoneNumber + "/name", name);
        mapSetClient.put("users/clients/" + phoneNumber + "/email", email);
        mapSetClient.put("users/clients/" + phoneNumber + "/phone", "+" + phoneNumber);
        // The caller hears the write's outcome once it completes.
        refUpdClient.updateChildren(mapSetClient).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) callback.onSuccess(true, "clientUpdated");
                else callback.onError(false, "clientNotUpdated");
            }
        });
    }

    /**
     * Keeps listening to the client's endedOrders index. On each change it fetches every indexed
     * order again with single reads and reports a fresh list. The returned listener must be passed
     * to removeEndedTrips to stop this.
     */
    public ValueEventListener getEndedTrips(final GenericCallback callback) {
        final DatabaseReference mDatabase = reference.child("v2");
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final List<Order> ended = new ArrayList<>();
                Log.e("children count", dataSnapshot.getChildrenCount() + "");
                // The order list is reported only once every indexed order has been fetched, that
                // is, when the list size plus the orders found missing reaches the index's child
                // count; a missing order is left out. Zero children reports an empty list at once.
                final int endedCnt = (int) dataSnapshot.getChildrenCount();
                // A one-element array because the anonymous listener can only capture effectively
                // final locals, while the count must still change.
                final int[] missing = {0};
                // With no children the loop below does nothing, so this is the only report for an
                // empty index.
                if (endedCnt == 0) {
                    callback.onSuccess(ended, "success");
                }
                for (final DataSnapshot child : dataSnapshot.getChildren()) {
                    // Each index key is used as an order ID. The reads finish in any order, so the
                    // list order need not match the index order. The Android database client runs
                    // these callbacks on the main thread, so the shared counters are not updated
                    // concurrently.
                    mDatabase.child("orders").child(child.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.e("child details", dataSnapshot.getValue() + "");
                            final HashMap<String, Object> orderDetails = (HashMap<String, Object>) dataSnapshot.getValue();
                            if (orderDetails == null) {
                                missing[0]++;
                            } else {
                                Log.e("order", orderDetails.get("status") + "");

                                Order order = new Order(orderDetails, dataSnapshot.getKey());
                                ended.add(order);
                            }
                            Log.e("ended count", ended.size() + "");
                            // For example, an index with three keys where one order node is gone:
                            // after all three reads, 2 added plus 1 missing equals 3 and the list
                            // of two is reported. If a read is cancelled, its own onError fires,
                            // the sum never reaches the count, and onSuccess is not called for
                            // that round.
                            if (ended.size() + missing[0] == endedCnt) {
                                callback.onSuccess(ended, "success");

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.onError(null, "error");
                        }
                    });
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onError(null, "error");
            }
        };


        // A continuous listener, so any later add or removal in the index starts a whole new round
        // of order reads.
        mDatabase.child("reports/clients/endedOrders").child(Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone()).addValueEventListener(valueEventListener);

        return valueEventListener;
    }

    /**
     * Rebuilds the endedOrders path from the phone stored at the time of the call and detaches the
     * listener from it. A null listener is ignored.
     */
    public void removeEndedTrips(ValueEventListener valueEventListener) {
        if (valueEventListener != null) {
            final DatabaseReference mDatabase = reference.child("v2");
            mDatabase.child("reports/clients/endedOrders").child(Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone()).removeEventListener(valueEventListener);
        }
    }

    /**
     * Works like getEndedTrips but on the runningOrders index: a live listener, one single read
     * per indexed order, and a report once fetched plus missing orders equals the child count.
     */
    public ValueEventListener getCurrentTrips(final GenericCallback callback) {
        final DatabaseReference mDatabase = reference.child("v2");
        ValueEventListener currentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final List<Order> running = new ArrayList<>();
                final int runningChildCnt = (int) dataSnapshot.getChildrenCount();
                final int[] missing = {0};

                // Reports an empty list at once; the loop below then has no children to fetch.
                if (runningChildCnt == 0) {
                    callback.onSuccess(running, "success");
                }

                for (final DataSnapshot child : dataSnapshot.getChildren()) {
                    mDatabase.child("orders").child(child.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.d("FirebaseHelper", "child details" + dataSnapshot.getValue());
                            final HashMap<String, Object> orderDetails = (HashMap<String, Object>) dataSnapshot.getValue();
                            if (orderDetails == null) {
                                missing[0]++;
                            } else {
                                Order order = new Order(orderDetails, dataSnapshot.getKey());
                                Log.d("FirebaseHelper", "ended count> " + running.size());
                                running.add(order);
                            }
                            // Example: two running keys, both orders present; the report comes
                            // after the second read, when 2 + 0 equals 2.
                            if (running.size() + missing[0] == runningChildCnt) {
                                callback.onSuccess(running, "success");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.onError(null, "error");
                        }
                    });
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onError(null, "error");
            }
        };

        // Stays attached until removeCurrentTripsListener is given this same listener.
        mDatabase.child("reports/clients/runningOrders").child(Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone()).addValueEventListener(currentListener);

        return currentListener;
    }

    /**
     * Detaches from the runningOrders path rebuilt from the currently stored phone; a null
     * listener is ignored.
     */
    public void removeCurrentTripsListener(ValueEventListener currentListener) {
        if (currentListener != null) {
            final DatabaseReference mDatabase = reference.child("v2");
            mDatabase.child("reports/clients/runningOrders").child(Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone()).removeEventListener(currentListener);
        }
    }


    /**
     * Listens continuously on orders/<orderID>/fare and reports only non-null values, so an absent
     * or deleted fare produces no callback. The listener and reference go into fields for
     * removeFareListener, replacing any earlier pair.
     */
    public ValueEventListener checkOnFareAdded(final String orderID, final GenericCallback callback) {
        fareValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d("Soltetro", "FirebaseHelper:checkOnFareAdded " + snapshot.getValue());
                if(snapshot.getValue() != null){
                    callback.onSuccess(snapshot.getValue(), "Success");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onError("", "Failure");
            }
        };
        // Overwrites the field, so the previous order's fare reference is no longer reachable
        // through removeFareListener.
        tripDetailsRef = reference.child("v2").child("orders").child(orderID).child("fare");
        tripDetailsRef.addValueEventListener(fareValueListener);
        return fareValueListener;
    }

    /**
     * removed listener listening on order fare
     */
    public void removeFareListener() {
        // Both fields are set only by checkOnFareAdded; before the first call this does nothing.
        if (tripDetailsRef != null && fareValueListener != null) {
            tripDetailsRef.removeEventListener(fareValueListener);
        }
    }


    /**
     * Cancels only if the order's current status is one of currentStatus. The transaction sets
     * newStatus atomically against concurrent changes, and a commit leads to cancelOrder, which
     * updates the running flag, indexes and logs.
     */
    public void cancelTrip(final String orderId, final Long driverID, final ArrayList<String> currentStatus, final String newStatus, final Location location, final GenericCallback callback, final Activity activity) {
        DatabaseReference statusRef = reference.child("v2").child("orders").child(orderId).child("status");
        // doTransaction can run more than once: a first run may see a null cached value and is
        // rerun with the server value if that differs. The final true asks for local events on
        // intermediate states.
        statusRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Log.d("FirebaseHelper", orderId + " current status> " + mutableData.getValue(String.class) + " " + currentStatus.contains(mutableData.getValue(String.class)));
                // A null status commits without writing anything, so a status-less order still
                // goes on to the cancel update.
                if (mutableData.getValue() == null) {
                    Log.d("FirebaseHelper", "cancel trip null");
                    return Transaction.success(mutableData);
                } else if (currentStatus.contains(mutableData.getValue(String.class))) {
                    Log.d("FirebaseHelper", "cancel trip success");
                    mutableData.setValue(newStatus);
                    return Transaction.success(mutableData);
                } else {
                    Log.d("FirebaseHelper", "cancel trip abort");

                    // Aborting leaves the status unchanged and makes onComplete see committed as
                    // false, which reports onError(false).
                    return Transaction.abort();
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot snapshot) {
                // Transaction completed
                Log.d("FirebaseHelper", "FirebaseHelper:onComplete " + snapshot + " committed> " + committed + " error> " + databaseError);
                if (committed) {
                    //If driver ID is null, driver has not accepted the trip, just get driver ID then cancel
                    if(driverID == null){
                        // Looks up the driver on the order node. A numeric value becomes the
                        // driver ID. Any other value, a missing node or a failed read continues
                        // with the null driverID, so no driver dispatch entry is removed.
                        getCurrentOrderDriverID(orderId, new GenericCallback() {
                            @Override
                            public void onSuccess(Object result, String message) {
                                if(result != null && result instanceof Number){
                                    // The number is converted through its string form to a Long.
                                    cancelOrder(orderId, Long.parseLong(result.toString()), newStatus, location, callback, activity);
                                } else {
                                    cancelOrder(orderId, driverID, newStatus, location, callback, activity);
                                }
                            }

                            @Override
                            public void onError(Object result, String message) {
                                cancelOrder(orderId, driverID, newStatus, location, callback, activity);
                            }
                        });
                    } else {
                        cancelOrder(orderId, driverID, newStatus, location, callback, activity);
                    }
                } else {
                    callback.onError(false, "Error");
                }
            }
        }, true);
    }


    /**
     * @param orderId:  order id
     * @param statusNew: new status
     * @param callback:  callback
     * @param activity:  activity context
     */
    private void cancelOrder(final String orderId, final Long driverID, final String statusNew, final Location locationGPS, final GenericCallback callback, final Activity activity) {
        // Builds one multi-path update. It marks the order not running, appends a status log entry
        // and moves the order from runningOrders to endedOrders under the client's phone. When the
        // driver is known it also clears the driver's running-order entry. The status field itself
        // is not written here, because the transaction already set it.
        DatabaseReference newOrderRef = reference.child("v2");

        //Remove order from being active order
        DatabaseReference orderLogRef = newOrderRef.child("logs/orders/status/" + orderId).push();
        String orderLogId = orderLogRef.getKey();
        Map<String, Object> newMapStatus = new HashMap<>();
        // Only isRunning is changed on the order node; other order fields stay as they are.
        newMapStatus.put("orders/" + orderId + "/isRunning", false);


        //Log Status Order
        Map<String, Object> orderStatusLog = new HashMap<>();
        orderStatusLog.put("timestamp", ServerValue.TIMESTAMP);
        orderStatusLog.put("status", statusNew);
        orderStatusLog.put("updatedBy",Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone());
        newMapStatus.put("logs/orders/status/" + orderId + "/" + orderLogId, orderStatusLog);

        // Reports
        newMapStatus.put("reports/clients/runningOrders/" + Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone() + "/" + orderId, null);
        // The ended index stores the server time of the cancel as the value for this order key.
        newMapStatus.put("reports/clients/endedOrders/" + Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone() + "/" + orderId, ServerValue.TIMESTAMP);

        //remove running order of driver
        //if order is not accepted, driver don't exist (null)
        Log.d("FirebaseHelper", "FirebaseHelper:dispatch/driversRunningOrder/" + driverID);
        if(driverID != null){
            // Deletes the driver's dispatch entry in the same atomic update, but only when a
            // driver ID is known.
            newMapStatus.put("dispatch/driversRunningOrder/" + driverID, null);
        }

        // Bound to the activity, so the callback may be dropped if the activity stops before the
        // write finishes.
        newOrderRef.updateChildren(newMapStatus).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callback.onSuccess(statusNew, "Success");
                } else {
                    callback.onError(false, "Error");
                }
            }
        });

        //Log Order Request
        addLogOrderRequest(orderId, driverID, Constants.OrderRequestStatus.CLIENT_CANCELED.getValue(), locationGPS);
    }

    /**
     * Reads orders/<orderId>/driverID once and returns its raw value. A missing value is reported
     * through onError, which cancelTrip treats as "no driver".
     */
    public void getCurrentOrderDriverID(String orderId, final GenericCallback callback) {
        DatabaseReference refRunningOrders = reference.child("v2").child("orders").child(orderId).child("driverID");
        ValueEventListener runningOrdersValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d("FirebaseHelper", "getCurrentOrderDriverID:onDataChange " + snapshot);
                if (snapshot != null && snapshot.getValue() != null) {
                    callback.onSuccess(snapshot.getValue(), "Success");

                } else {
                    callback.onError(false, "Error");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (error.getMessage() != null) {
                    Log.d("FirebaseHelper", "getCurrentOrderDriverID:onCancelled " + error.getMessage());
                }
                callback.onError(false, "Error");
            }
        };
        refRunningOrders.addListenerForSingleValueEvent(runningOrdersValueListener);

    }

    /**
     * @param orderID:  order id
     * @param rating:   rating value
     * @param message:  rating message
     * @param callback: callback
     * @param activity: activity context
     */
    public void setOrderRating(String orderID, Double rating, String message, final GenericCallback callback, final Activity activity) {
        // Writes the rating and review to the order and queues a processing task in one atomic
        // update, so the task never exists without the rating it refers to.
        DatabaseReference newOrderStatusRef = reference.child("v2");
        Map<String, Object> newMapNewClient = new HashMap<>();
        newMapNewClient.put("orders/" + orderID + "/driverRating", rating);
        newMapNewClient.put("orders/" + orderID + "/driverReview", message);

        //Queue rating processing task
        DatabaseReference processRatingNodeRef = newOrderStatusRef.child("queues/processRatingForOrders/tasks").push();
        String newKey = processRatingNodeRef.getKey();

        Map<String, Object> newMapProcessRating = new HashMap<>();
        // driverOrClient is always true in tasks queued here.
        newMapProcessRating.put("driverOrClient", true);
        newMapProcessRating.put("orderID", orderID);
        newMapNewClient.put("queues/processRatingForOrders/tasks/" + newKey, newMapProcessRating);


        newOrderStatusRef.updateChildren(newMapNewClient).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callback.onSuccess("Success", "Success");

                } else {
                    callback.onError("Failure", "Failure");
                }
            }
        });

    }

    /**
     * Listens continuously on the client's accountStatus. Only BLOCKED triggers action: it marks
     * the current user, clears the stored phone and token, and reports "blocked". Other non-null
     * values give no callback, and a missing status gives onError. Calling it again overwrites the
     * stored pair.
     */
    public void addClientStatusListener(final GenericCallback callback) {
        Log.e("adding listener", "addClientStatusListener");
        clientStatusReference = reference.child("v2").child("users/clients/" + Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone() + "/accountStatus");
        clientStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.e("status changed", snapshot.toString());
                if (snapshot != null && snapshot.getValue() != null) {
                    if (snapshot.getValue().equals(Constants.ClientPresenceStatus.BLOCKED.getValue())) {
                        // CustomApplication.getCurrentUser must return a user when BLOCKED
                        // arrives, since its field is set directly.
                        CustomApplication.getCurrentUser().accountStatus = Constants.ClientPresenceStatus.BLOCKED.getValue();
                        Preferences.getInstance(CustomApplication.getAppContext()).removeUserPhone();
                        Preferences.getInstance(CustomApplication.getAppContext()).removeUserPhoneToken();
                        Log.e("status changed", "BLOCKED!!");
                        callback.onSuccess("blocked", "success");
                    }
                } else {
                    callback.onError(false, "failed");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("status changed cancel", databaseError.getMessage());

                callback.onError(false, "failed");
            }
        };
        clientStatusReference.addValueEventListener(clientStatusListener);
    }

    /**
     * Remove clientStatusListener
     */
    public void removeClientStatusListener() {
        // clientStatusReference is assigned just before clientStatusListener in the add method, so
        // it is set whenever the listener is.
        if (clientStatusListener != null) {
            // The listener is removed where it was added; BLOCKED clears the stored phone.
            clientStatusReference.removeEventListener(clientStatusListener);
            Log.e("Client Status Changed", "reference removed");

        }
    }

    /**
     * Update Device Info
     */
    public void updateDeviceInfo() {
        // Replaces only the deviceInfo and appVersion children of the client node. No completion
        // handler is attached, so failures are not reported.
        DatabaseReference clientRef = reference.child("v2").child("users/clients/" + Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone());
        Map<String, Object> clientInfo = new HashMap<>();
        Map<String, Object> clientDeviceInfo = new HashMap<>();
        clientDeviceInfo.put("manufacture", Build.MANUFACTURER);
        clientDeviceInfo.put("model", Build.MODEL);
        clientDeviceInfo.put("os", "Android");
        clientDeviceInfo.put("osVersion", Build.VERSION.RELEASE);

        clientInfo.put("deviceInfo", clientDeviceInfo);
        clientInfo.put("appVersion", getAppVersionCode());
        clientRef.updateChildren(clientInfo);
    }

    /**
     * @return app version name with version code in parentheses
     */
    private String getAppVersionCode() {
        // Returns a constant string, which registerClient and updateDeviceInfo store as
        // appVersion.
        return "3.0.650(650)";
    }


    /**
     * Save device token to firebase
     *
     * @param userPhone
     * @param refreshedToken
     */
    public void saveFCMToken(String userPhone, String refreshedToken, final GenericCallback callback, final Activity activity) {
        // Each token is a key under fcmTokens with value true. updateChildren adds it without
        // removing other tokens, so tokens from several devices build up side by side.
        DatabaseReference refDeviceToken = reference.child("v2").child("users/clients/" + userPhone + "/fcmTokens");
        Map<String, Object> mapDeviceToken = new HashMap<>();
        mapDeviceToken.put(refreshedToken, true);
        refDeviceToken.updateChildren(mapDeviceToken).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Success passes null for both result and message.
                    callback.onSuccess(null, null);
                } else {
                    String message = "";
                    if (task.getException() != null) {
                        message += task.getException().getMessage();
                    }
                    callback.onError(null, message);
                }
            }
        });
    }

    /********* LOGS **************/

    public void addLogOrderRequest(String orderID, Long driverOrWaiting, String status, Object locationGps) {
        // Appends one request log entry under logs/orders/requests/<orderID>. locationGps may be
        // an Android Location, converted to a GeoLocation, or a GeoLocation used as it is; any
        // other non-null type throws ClassCastException. A null location is left out.
        Log.d("com.test", "add log order req> " + orderID);
        DatabaseReference typeRef = reference.child("v2").child("logs/orders/requests" +  "/" + orderID);
        // push() here is used only for its unique key; the entry is written later by setValue on
        // that child.
        String orderLocationKey = typeRef.push().getKey();

        Map<String, Object> newOrderLogDetails = new HashMap<>();
        newOrderLogDetails.put("timestamp", ServerValue.TIMESTAMP);
        newOrderLogDetails.put("status", status);
        // A null driver ID puts null in the map, and the database stores no driverID child for it.
        newOrderLogDetails.put("driverID", driverOrWaiting);
        newOrderLogDetails.put("updatedBy", Preferences.getInstance(CustomApplication.getAppContext()).getUserPhone());

        if (locationGps != null) {
            GeoLocation geoLocation;
            if(locationGps instanceof Location){
                geoLocation = new GeoLocation(((Location)locationGps).getLatitude(), ((Location)locationGps).getLongitude());
            } else {
                geoLocation = (GeoLocation) locationGps;
            }
            newOrderLogDetails.put("location", createLocationNode(geoLocation));
        }
        // Written without a completion listener, so the caller is never told if this log write
        // fails.
        typeRef.child(orderLocationKey).setValue(newOrderLogDetails);
    }


    /**
     * Remove listener from order status
     *
     * @param orderID
     * @param valueEventListener
     */
    public void removeOrderStatusListener(String orderID, ValueEventListener valueEventListener) {
        // Must be given the orderID used with listenOnOrderStatus, since the path is rebuilt from
        // it to find the listener.
        DatabaseReference orderStatusRef = reference.child("v2").child("orders").child(orderID).child("status");
        orderStatusRef.removeEventListener(valueEventListener);
    }

    /**
     * Requests the signed-in user's ID token with a forced refresh from the server. A signed-in
     * user is required, because getCurrentUser is used without a null check. Success passes the
     * token string, and a failed task or a null token gives onError(null, null).
     */
    public void getFirebaseUserToken(final GenericCallback firebaseAuthCallback){
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.getCurrentUser().getToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            if(idToken != null){
                                firebaseAuthCallback.onSuccess(idToken,null);
                            } else {
                                firebaseAuthCallback.onError(null,null);
                            }

                        } else {
                            firebaseAuthCallback.onError(null,null);
                        }
                    }
                });
    }

    /**
     * Returns the database root itself, not the "v2" child the other methods write under.
     */
    public DatabaseReference getReference() {
        return reference;
    }

}
