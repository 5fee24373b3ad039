/*
 * Builds an order record from a key and a map of raw values, turning strings and numbers into
 * typed fields with empty or zero defaults, and lets Android pass it between components as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so the two must change together. Nulls are written as "", 0, false or an empty Location, so
 * after a round trip null fields come back as those defaults. Orders sort newest first by
 * createdAt, and helper methods turn stored coordinates into Location objects and createdAt into a
 * day/month/year string.
 */
package com.soltetro.soltetro.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Order implements Comparable<Order>, Parcelable {
    /**
     * Android uses this factory to rebuild orders from a Parcel, one at a time or as typed arrays.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public String orderID;
    public Long clientID;
    public Long driverID;

    public String description;
    /**
     * Boolean flags are boxed: from the map they can be null, but after a Parcel round trip they
     * are always true or false.
     */
    public Boolean hasImage;

    public String recipientType;
    public String recipientName;
    public String recipientPhone;
    public String recipientReview;
    public Double recipientRating;

    public String senderType;
    public String senderName;
    public String senderPhone;
    public String senderReview;
    public Double senderRating;

    public Double clientLat;
    public Double clientLng;
    public Double pickupLat;
    public Double pickupLng;
    public String pickupAddress;
    public String pickupNotes;

    public Double dropOffLat;
    public Double dropOffLng;
    public String dropOffAddress;
    public String dropOffNotes;

    public String driverReview;
    public Double driverRating;
    public String status;
    public String fareTransactionID;
    public String paymentTransactionID;
    public Double fare;
    public Double distance;
    public Double startTime;
    public Double endTime;
    public String cancellationReason;
    public Double acceptedAt;

    public Boolean isRunning;
    /**
     * Built from the "l" list in driverCurrentLocation; stays null when the map lacks that entry.
     */
    public Location driverLocation;
    public Long remainingTime;

    public Boolean paid;
    public Boolean endedByAdmin;

    public String packageImageUrl;

    public Integer senderTypeViewId;
    public Integer recipientTypeViewId;

    public Double createdAt;
    /**
     * The map constructor does not set this; it only travels through the Parcel.
     */
    public long section_id;
    public Promotion promotion;

    public Double estimateDistance;
    public Double estimateCost;
    public Double estimateTime;
    public Double maxCost;

    public Order() {
    }

    /**
     * The order ID comes from the key, not from the map. A null dictionary leaves every field
     * null. Missing text fields become "" and missing numeric fields become 0, but Boolean fields
     * are cast directly and stay null when absent.
     */
    public Order(HashMap dictionary, String key) {
        if (dictionary != null) {
            orderID = key;
            // IDs may arrive as a numeric string or as a Number; "42" and 42 both give 42L, and a
            // missing ID gives 0.
            if (dictionary.get("clientID") != null && dictionary.get("clientID") instanceof String) {
                this.clientID = Long.valueOf(dictionary.get("clientID").toString());
            } else {
                this.clientID = dictionary.get("clientID") != null ? ((Number) dictionary.get("clientID")).longValue() : 0;
            }
            if (dictionary.get("driverID") != null && dictionary.get("driverID") instanceof String) {
                this.driverID = Long.valueOf(dictionary.get("driverID").toString());
            } else {
                this.driverID = dictionary.get("driverID") != null ? ((Number) dictionary.get("driverID")).longValue() : 0;
            }
            this.description = dictionary.get("description") != null ? dictionary.get("description").toString() : "";
            // A direct cast, so a non-Boolean value here throws ClassCastException instead of
            // being defaulted.
            this.hasImage = (Boolean) dictionary.get("hasImage");
            this.recipientType = dictionary.get("recipientType") != null ? dictionary.get("recipientType").toString() : "";
            this.recipientName = dictionary.get("recipientName") != null ? dictionary.get("recipientName").toString() : "";
            this.recipientPhone = dictionary.get("recipientPhone") != null ? dictionary.get("recipientPhone").toString() : "";
            this.recipientReview = dictionary.get("recipientReview") != null ? dictionary.get("recipientReview").toString() : "";
            this.recipientRating = dictionary.get("recipientRating") != null ? ((Number) dictionary.get("recipientRating")).doubleValue() : 0;
            this.senderType = dictionary.get("senderType") != null ? dictionary.get("senderType").toString() : "";

            this.senderName = dictionary.get("senderName") != null ? dictionary.get("senderName").toString() : "";
            this.senderPhone = dictionary.get("senderPhone") != null ? dictionary.get("senderPhone").toString() : "";
            this.senderReview = dictionary.get("senderReview") != null ? dictionary.get("senderReview").toString() : "";
            this.senderRating = dictionary.get("senderRating") != null ? ((Number) dictionary.get("senderRating")).doubleValue() : 0;

            // Each location is a nested map with "Lat" and "Long" keys; when the outer map is
            // present, both keys must hold numbers.
            this.clientLat = dictionary.get("clientLocation") != null ? ((Number) (((HashMap) dictionary.get("clientLocation")).get("Lat"))).doubleValue() : 0;
            this.clientLng = dictionary.get("clientLocation") != null ? ((Number) (((HashMap) dictionary.get("clientLocation")).get("Long"))).doubleValue() : 0;
            this.pickupLat = dictionary.get("pickupLocation") != null ? ((Number) (((HashMap) dictionary.get("pickupLocation")).get("Lat"))).doubleValue() : 0;
            this.pickupLng = dictionary.get("pickupLocation") != null ? ((Number) (((HashMap) dictionary.get("pickupLocation")).get("Long"))).doubleValue() : 0;
            this.pickupAddress = dictionary.get("pickupAddress") != null ? dictionary.get("pickupAddress").toString() : "";
            this.pickupNotes = dictionary.get("pickupNotes") != null ? dictionary.get("pickupNotes").toString() : "";
            this.dropOffLat = dictionary.get("dropoffLocation") != null ? ((Number) (((HashMap) dictionary.get("dropoffLocation")).get("Lat"))).doubleValue() : 0;
            this.dropOffLng = dictionary.get("dropoffLocation") != null ? ((Number) (((HashMap) dictionary.get("dropoffLocation")).get("Long"))).doubleValue() : 0;
            this.dropOffAddress = dictionary.get("dropoffAddress") != null ? dictionary.get("dropoffAddress").toString() : "";
            this.dropOffNotes = dictionary.get("dropoffNotes") != null ? dictionary.get("dropoffNotes").toString() : "";

            // The cast only succeeds for a Long. Any other type is logged with the order key, and
            // remainingTime stays null instead of failing the whole constructor.
            try {
                this.remainingTime = (Long) dictionary.get("remainingTime");
            } catch (Exception ex) {
                Log.e("remainingTimeEX", key + " order id <<<");
                ex.printStackTrace();
            }

            this.driverRating = dictionary.get("driverRating") != null ? ((Number) dictionary.get("driverRating")).doubleValue() : 0;
            this.driverReview = dictionary.get("driverReview") != null ? dictionary.get("driverReview").toString() : "";
            this.fare = dictionary.get("fare") != null ? ((Number) dictionary.get("fare")).doubleValue() : 0;
            this.distance = dictionary.get("distance") != null ? ((Number) dictionary.get("distance")).doubleValue() : 0;
            this.startTime = dictionary.get("startTime") != null ? ((Number) dictionary.get("startTime")).doubleValue() : 0;
            this.endTime = dictionary.get("endTime") != null ? ((Number) dictionary.get("endTime")).doubleValue() : 0;
            this.status = dictionary.get("status") != null ? dictionary.get("status").toString() : "";
            this.fareTransactionID = dictionary.get("fareTransactionID") != null ? dictionary.get("fareTransactionID").toString() : "";

            this.paymentTransactionID = dictionary.get("paymentTransactionID") != null ? dictionary.get("paymentTransactionID").toString() : "";
            this.isRunning = (Boolean) dictionary.get("isRunning");
            this.acceptedAt = dictionary.get("acceptedAt") != null ? ((Number) dictionary.get("acceptedAt")).doubleValue() : 0;

            this.cancellationReason = dictionary.get("cancellationReason") != null ? dictionary.get("cancellationReason").toString() : "";
            this.paid = (Boolean) dictionary.get("paid");
            this.endedByAdmin = (Boolean) dictionary.get("endedByAdmin");

            this.packageImageUrl = dictionary.get("packageImageUrl") != null ? dictionary.get("packageImageUrl").toString() : "";

            // The estimate map is optional and so is each of its keys; either one missing gives 0
            // for that value.
            this.estimateDistance = dictionary.get("estimate") != null && ((HashMap) dictionary.get("estimate")).get("distance") != null
                    ? ((Number) (((HashMap) dictionary.get("estimate")).get("distance"))).doubleValue() : 0;
            this.estimateCost = dictionary.get("estimate") != null ? (((HashMap) dictionary.get("estimate")).get("cost") != null
                    ? ((Number) (((HashMap) dictionary.get("estimate")).get("cost"))).doubleValue() : 0) : 0;
            this.estimateTime = dictionary.get("estimate") != null ? (((HashMap) dictionary.get("estimate")).get("time") != null
                    ? ((Number) (((HashMap) dictionary.get("estimate")).get("time"))).doubleValue() : 0) : 0;
            this.maxCost = dictionary.get("estimate") != null ? (((HashMap) dictionary.get("estimate")).get("maxCost") != null
                    ? ((Number) (((HashMap) dictionary.get("estimate")).get("maxCost"))).doubleValue() : 0) : 0;

            this.createdAt = dictionary.get("createdAt") != null ? ((Number) dictionary.get("createdAt")).doubleValue() : 0;

            // The driver position is a list under "l" with latitude at index 0 and longitude at
            // index 1.
            HashMap receivedLocationDictionary = (HashMap) dictionary.get("driverCurrentLocation");
            if (receivedLocationDictionary != null) {
                setDriverLocation(((Number) ((ArrayList) receivedLocationDictionary.get("l")).get(0)).doubleValue(), ((Number) ((ArrayList) receivedLocationDictionary.get("l")).get(1)).doubleValue());
            }

            // The promotion is only built when a nested map is present, so orders without one keep
            // a null promotion.
            HashMap promotionHashMap = (HashMap) dictionary.get("promotion");
            if (promotionHashMap != null) {
                promotion = new Promotion(promotionHashMap);
            }

        }
    }

    /**
     * Reads values in the same sequence writeToParcel writes them. Adding, removing or reordering
     * a read here without the matching write shifts every later field. recipientReview is read
     * twice because it is written twice, and the second value is the one kept.
     */
    protected Order(Parcel in) {
        orderID = in.readString();
        clientID = in.readLong();
        driverID = in.readLong();

        description = in.readString();

        recipientType = in.readString();
        recipientName = in.readString();
        recipientPhone = in.readString();
        recipientReview = in.readString();

        senderType = in.readString();
        senderName = in.readString();
        senderPhone = in.readString();
        senderReview = in.readString();

        pickupAddress = in.readString();
        pickupNotes = in.readString();
        dropOffAddress = in.readString();
        dropOffNotes = in.readString();

        driverReview = in.readString();
        recipientReview = in.readString();
        status = in.readString();
        fareTransactionID = in.readString();
        paymentTransactionID = in.readString();
        cancellationReason = in.readString();
        packageImageUrl = in.readString();

        // Longs and doubles are read as primitives and autoboxed, so these fields are never null
        // after unparceling.
        remainingTime = in.readLong();
        section_id = in.readLong();

        estimateCost = in.readDouble();
        estimateDistance = in.readDouble();
        estimateTime = in.readDouble();
        maxCost = in.readDouble();

        senderRating = in.readDouble();
        recipientRating = in.readDouble();
        driverRating = in.readDouble();
        pickupLat = in.readDouble();
        pickupLng = in.readDouble();
        dropOffLat = in.readDouble();
        dropOffLng = in.readDouble();
        clientLat = in.readDouble();
        clientLng = in.readDouble();
        distance = in.readDouble();
        fare = in.readDouble();
        startTime = in.readDouble();
        endTime = in.readDouble();
        acceptedAt = in.readDouble();
        // Flags travel as single bytes, with any non-zero byte meaning true.
        hasImage = in.readByte() != 0;
        paid = in.readByte() != 0;
        endedByAdmin = in.readByte() != 0;
        isRunning = in.readByte() != 0;
        // Always present, because the writer substitutes an empty Location for a null one.
        driverLocation = in.readParcelable(Location.class.getClassLoader());
        senderTypeViewId = in.readInt();
        recipientTypeViewId = in.readInt();
        createdAt = in.readDouble();
        // readValue pairs with writeValue, which also records a null promotion, so a null
        // promotion stays null.
        promotion = (Promotion) in.readValue(Promotion.class.getClassLoader());
    }

    /**
     * Builds a Location with an empty provider name from the pickup coordinates. Those coordinates
     * are unboxed here, so they must be non-null.
     */
    public Location getStartLocation() {
        Location startLocation = new Location("");
        startLocation.setLatitude(this.pickupLat);
        startLocation.setLongitude(this.pickupLng);
        return startLocation;
    }

    /**
     * Same as getStartLocation, but uses the drop-off coordinates.
     */
    public Location getEndLocation() {
        Location endLocation = new Location("");
        endLocation.setLatitude(this.dropOffLat);
        endLocation.setLongitude(this.dropOffLng);
        return endLocation;
    }

    /**
     * Only the map constructor calls this, to wrap the driver's latitude and longitude in a
     * Location.
     */
    private void setDriverLocation(Double lat, Double lng) {
        Location receivedLocation = new Location("");
        receivedLocation.setLatitude(lat);
        receivedLocation.setLongitude(lng);
        this.driverLocation = receivedLocation;
    }

    @Override
    public int compareTo(Order another) {
        if (another != null && another.createdAt != null) {
            Log.d("Soltetro","Order:compareTo" + another.createdAt);
            return another.createdAt.compareTo(this.createdAt);
        } else {
            return 0;
        }
    }

    /**
     * Reads createdAt as epoch milliseconds, dropping any fraction, and formats it as dd/MM/yyyy
     * in English. For example, 0 gives 01/01/1970 in a UTC time zone, and the device zone shifts
     * the day. A null createdAt throws a NullPointerException, which is caught, and the method
     * returns null.
     */
    public String getItemDateString() {
        String dateString = null;
        try {
            SimpleDateFormat anotherDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            Date date = new Date(this.createdAt.longValue());
            dateString = anotherDateFormat.format(date);

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return dateString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderID != null ? orderID : "");
        dest.writeLong(clientID != null ? clientID : 0);
        dest.writeLong(driverID != null ? driverID : 0);

        dest.writeString(description != null ? description : "");

        dest.writeString(recipientType != null ? recipientType : "");
        dest.writeString(recipientName != null ? recipientName : "");
        dest.writeString(recipientPhone != null ? recipientPhone : "");
        dest.writeString(recipientReview != null ? recipientReview : "");

        dest.writeString(senderType != null ? senderType : "");
        dest.writeString(senderName != null ? senderName : "");
        dest.writeString(senderPhone != null ? senderPhone : "");
        dest.writeString(senderReview != null ? senderReview : "");

        dest.writeString(pickupAddress != null ? pickupAddress : "");
        dest.writeString(pickupNotes != null ? pickupNotes : "");
        dest.writeString(dropOffAddress != null ? dropOffAddress : "");
        dest.writeString(dropOffNotes != null ? dropOffNotes : "");

        dest.writeString(driverReview != null ? driverReview : "");
        // recipientReview is written a second time here to fill the slot the reader expects after
        // driverReview.
        dest.writeString(recipientReview != null ? recipientReview : "");

        dest.writeString(status != null ? status : "");
        dest.writeString(fareTransactionID != null ? fareTransactionID : "");
        dest.writeString(paymentTransactionID != null ? paymentTransactionID : "");
        dest.writeString(cancellationReason != null ? cancellationReason : "");
        dest.writeString(packageImageUrl != null ? packageImageUrl : "");

        dest.writeLong(remainingTime != null ? remainingTime : 0);
        dest.writeLong(section_id);

        dest.writeDouble(estimateCost != null ? estimateCost : 0);
        dest.writeDouble(estimateDistance != null ? estimateDistance : 0);
        dest.writeDouble(estimateTime != null ? estimateTime : 0);
        dest.writeDouble(maxCost != null ? maxCost : 0);

        dest.writeDouble(senderRating != null ? senderRating : 0);
        dest.writeDouble(recipientRating != null ? recipientRating : 0);
        dest.writeDouble(driverRating != null ? driverRating : 0);
        dest.writeDouble(pickupLat != null ? pickupLat : 0);
        dest.writeDouble(pickupLng != null ? pickupLng : 0);
        dest.writeDouble(dropOffLat != null ? dropOffLat : 0);
        dest.writeDouble(dropOffLng != null ? dropOffLng : 0);
        dest.writeDouble(clientLat != null ? clientLat : 0);
        dest.writeDouble(clientLng != null ? clientLng : 0);
        dest.writeDouble(distance != null ? distance : 0);
        dest.writeDouble(fare != null ? fare : 0);
        dest.writeDouble(startTime != null ? startTime : 0);
        dest.writeDouble(endTime != null ? endTime : 0);
        dest.writeDouble(acceptedAt != null ? acceptedAt : 0);
        dest.writeByte((byte) (hasImage != null && hasImage ? 1 : 0));
        dest.writeByte((byte) (paid != null && paid ? 1 : 0));
        dest.writeByte((byte) (endedByAdmin != null && endedByAdmin ? 1 : 0));
        dest.writeByte((byte) (isRunning != null && isRunning ? 1 : 0));
        // A null driverLocation is written as an empty Location, so the reader never gets null.
        dest.writeParcelable(driverLocation != null ? driverLocation : new Location(""), 0);
        dest.writeInt(senderTypeViewId != null ? senderTypeViewId : 0);
        dest.writeInt(recipientTypeViewId != null ? recipientTypeViewId : 0);
        dest.writeDouble(createdAt != null ? createdAt : 0);
        // writeValue records the type along with the value and can carry null, which matches
        // readValue in the constructor.
        dest.writeValue(promotion);
    }
}
