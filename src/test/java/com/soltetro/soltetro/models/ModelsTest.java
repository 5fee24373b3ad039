/*
 * Robolectric tests of the Order and Promotion models: building an Order from nested maps shaped
 * like database values, a Parcel round trip that checks every public instance field, newest-first
 * sorting with the day string, and Promotion parsing from JSON. The map helper builds those nested
 * values, and dated makes an order carrying only createdAt.
 */
package com.soltetro.soltetro.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Takes alternating keys and values; an odd count throws at keysAndValues[i + 1], a non-String
     * key throws on the cast, and a repeated key keeps its last value.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Order dated(double createdAt) {
        Order order = new Order();
        order.createdAt = createdAt;
        return order;
    }

    @Test
    public void orderFromADatabaseMap() {
        // Types are mixed: clientID arrives as a String and is expected as a Long, senderRating 4L
        // as 4.0, and the string percentage 15 as the fraction 0.15; estimate time, description
        // and drop-off are absent and expected to default to 0.0, an empty string and 0.0.
        HashMap<String, Object> values = map("clientID", "966500000001", "driverID", 101L, "status", "PICKING_UP",
                "fare", 18.5, "senderRating", 4L, "hasImage", true,
                "pickupLocation", map("Lat", 24.7136, "Long", 46.6753),
                "estimate", map("distance", 1.2, "cost", 15L),
                "driverCurrentLocation", map("l", new ArrayList<>(Arrays.asList(24.72, 46.68))),
                "promotion", map("discountPercentage", "15", "discountAmount", 5L));
        Order order = new Order(values, "o1");
        assertEquals("o1", order.orderID);
        assertEquals(Long.valueOf(966500000001L), order.clientID);
        assertEquals(Long.valueOf(101L), order.driverID);
        assertEquals("PICKING_UP", order.status);
        assertEquals(18.5, order.fare, 0);
        assertEquals(4.0, order.senderRating, 0);
        assertTrue(order.hasImage);
        assertEquals(46.6753, order.pickupLng, 0);
        assertEquals(1.2, order.estimateDistance, 0);
        assertEquals(15.0, order.estimateCost, 0);
        assertEquals(0.0, order.estimateTime, 0);
        assertEquals(24.72, order.driverLocation.getLatitude(), 0);
        assertEquals(46.68, order.driverLocation.getLongitude(), 0);
        assertEquals(0.15, order.promotion.getDiscountPercentage(), 1e-9);
        assertEquals(5.0, order.promotion.getDiscountAmount(), 0);
        assertEquals("", order.description);
        assertEquals(0.0, order.dropOffLat, 0);

        // With the types swapped, a Long clientID and a String driverID must give the same values,
        // so both forms are accepted for each id.
        values.put("clientID", 966500000001L);
        values.put("driverID", "101");
        order = new Order(values, "o1");
        assertEquals(Long.valueOf(966500000001L), order.clientID);
        assertEquals(Long.valueOf(101L), order.driverID);
    }

    @Test
    public void orderParcelRoundTrip() throws Exception {
        Order order = new Order(map("promotion", map("discountPercentage", 15L, "discountAmount", 5L),
                "driverCurrentLocation", map("l", new ArrayList<>(Arrays.asList(24.72, 46.68)))), "o1");
        // every other field a distinct value, so that any two read in each other's place differ
        int n = 0;
        // Only public instance fields of the six listed types are set, each from the counter n;
        // fields of other types keep what the constructor gave them, so driverLocation and
        // promotion come from the maps above.
        for (Field field : Order.class.getFields()) {
            Class<?> type = field.getType();
            if (Modifier.isStatic(field.getModifiers())) continue;
            n++;
            if (type == String.class) field.set(order, field.getName());
            else if (type == Double.class) field.set(order, n + 0.5);
            else if (type == Long.class) field.set(order, (long) n);
            else if (type == long.class) field.setLong(order, n);
            else if (type == Integer.class) field.set(order, n);
            else if (type == Boolean.class) field.set(order, n % 2 == 0);
        }
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; without it createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        Order copy = Order.CREATOR.createFromParcel(parcel);

        for (Field field : Order.class.getFields()) {
            // driverLocation and promotion are compared through their getters below rather than
            // with equals.
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("driverLocation") || field.getName().equals("promotion")) continue;
            assertEquals(field.getName(), field.get(order), field.get(copy));
        }
        assertEquals(24.72, copy.driverLocation.getLatitude(), 0);
        assertEquals(46.68, copy.driverLocation.getLongitude(), 0);
        assertEquals(0.15, copy.promotion.getDiscountPercentage(), 1e-9);
        assertEquals(5.0, copy.promotion.getDiscountAmount(), 0);
    }

    @Test
    public void ordersSortNewestFirstAndShowTheirDay() {
        List<Order> orders = new ArrayList<>(Arrays.asList(dated(100), dated(300), dated(200)));
        // Sorting relies on Order's natural order, which must put the largest createdAt first.
        Collections.sort(orders);
        assertEquals(300, orders.get(0).createdAt, 0);
        assertEquals(200, orders.get(1).createdAt, 0);
        assertEquals(100, orders.get(2).createdAt, 0);

        // noon UTC, the same day in nearly every time zone
        assertEquals("15/03/2024", dated(1710504000000d).getItemDateString());
        // An order whose createdAt was never set gives null, not a formatted date.
        assertNull(new Order().getItemDateString());
    }

    @Test
    public void promotionFromJsonKeepsTheGoodFields() throws Exception {
        Promotion promotion = new Promotion(new JSONObject("{\"discountPercentage\": \"15\", \"discountAmount\": 7.5}"));
        assertEquals(0.15, promotion.getDiscountPercentage(), 1e-9);
        assertEquals(7.5, promotion.getDiscountAmount(), 0);
        // A percentage that is not a number leaves it at 0.0, and the absent amount is 0.0 as
        // well.
        promotion = new Promotion(new JSONObject("{\"discountPercentage\": \"much\"}"));
        assertEquals(0.0, promotion.getDiscountPercentage(), 0);
        assertEquals(0.0, promotion.getDiscountAmount(), 0);
    }
}
