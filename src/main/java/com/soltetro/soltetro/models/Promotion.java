/*
 * Holds an order discount as a fixed amount and a percentage. It can be built from a map, from a
 * JSON object or from a Parcel, and the percentage is stored as a whole number but returned as a
 * fraction.
 */
package com.soltetro.soltetro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.JSONObject;

public class Promotion implements Parcelable {
    double discountAmount;
    double discountPercentage;

    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel in) {
            return new Promotion(in);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    public Promotion() {

    }

    /**
     * Reads the amount first, then the percentage, matching writeToParcel.
     */
    protected Promotion(Parcel in) {
        discountAmount = in.readDouble();
        discountPercentage = in.readDouble();
    }

    /**
     * Values are parsed from their string form, so a Number or a numeric string both work. A
     * missing key gives 0.0, and a non-numeric value throws NumberFormatException.
     */
    public Promotion(HashMap promotionHashMap) {
        this.discountPercentage = promotionHashMap.get("discountPercentage") != null ? Double.parseDouble(promotionHashMap.get("discountPercentage").toString()) : 0.0;
        this.discountAmount = promotionHashMap.get("discountAmount") != null ? Double.parseDouble(promotionHashMap.get("discountAmount").toString()) : 0.0;
    }

    /**
     * Each field is parsed in its own try block, so a bad value leaves only that field at 0.0 and
     * the other is still read.
     */
    public Promotion(JSONObject promotionHashMap) {
        try {
            this.discountPercentage = promotionHashMap.has("discountPercentage") ? Double.parseDouble(promotionHashMap.get("discountPercentage").toString()) : 0.0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            this.discountAmount = promotionHashMap.has("discountAmount") ? Double.parseDouble(promotionHashMap.get("discountAmount").toString()) : 0.0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(discountAmount);
        dest.writeDouble(discountPercentage);
    }

    /**
     * Converts the whole-number percentage to a fraction: 15 gives 0.15.
     */
    public double getDiscountPercentage() {
        return discountPercentage / 100.00;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }
}
