/*
 * Robolectric tests that run APIConnector requests against Backend and check both the callback
 * result and the in-memory database. setUp calls AppHarness.signedInDevice and takes the
 * APIConnector instance. callback() clears the shared slot array and returns a callback that fills
 * it, and await() blocks until slot 1 is set, so only one request may be in flight at a time.
 */
package com.soltetro.soltetro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.TimeoutError;
import com.google.firebase.database.DatabaseServer;
import com.soltetro.soltetro.AppHarness;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.models.Order;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class APIConnectorTest {
    private APIConnector api;
    private final Object[] slot = new Object[2];

    @Before
    public void setUp() throws Exception {
        AppHarness.signedInDevice();
        api = APIConnector.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Keeps the result in slot 0 and whether it came through onSuccess in slot 1. */
    private GenericCallback callback() {
        // Clearing here keeps await from returning a previous request's answer, so callback() must
        // be called afresh for each request.
        slot[0] = slot[1] = null;
        return new GenericCallback() {
            @Override
            public void onSuccess(Object result, String message) {
                slot[0] = result;
                slot[1] = true;
            }

            @Override
            public void onError(Object result, String message) {
                slot[0] = result;
                slot[1] = false;
            }
        };
    }

    private Object await() throws Exception {
        AppHarness.idleUntil(() -> slot[1] != null);
        return slot[0];
    }

    @Test
    public void verificationCodeAndLogin() throws Exception {
        String phone = "+966500000009";
        api.sendVerificationToNumber(phone, callback());
        assertEquals("Verification code sent", ((JSONObject) await()).getString("message"));
        // Backend keeps the last code sent to each phone, keyed without the plus sign, and
        // lastCode strips the plus the same way.
        String code = Backend.lastCode(phone);

        // Picks a code that surely differs from the sent one, which Backend rejects with status
        // 401 and this error message.
        api.loginWithVerificationCode(phone, code.equals("0000") ? "0001" : "0000", callback());
        assertEquals("Wrong verification code", ((JSONObject) await()).getString("error"));
        assertEquals(false, slot[1]);

        api.loginWithVerificationCode(phone, code, callback());
        assertTrue(((JSONObject) await()).getString("token").length() > 0);
        assertEquals(true, slot[1]);
    }

    @Test
    public void promotionIsAddedForAKnownCouponOnly() throws Exception {
        api.sendPromotionRequest("NOSUCHCODE", "order1", callback());
        await();
        assertEquals(false, slot[1]);
        // An unknown coupon gets a 404 from Backend before anything is written, so the order has
        // no promotion.
        assertNull(DatabaseServer.read("v2/orders/order1/promotion"));

        api.sendPromotionRequest("WELCOME15", "order1", callback());
        assertEquals(15, ((JSONObject) await()).getInt("discountPercentage"));
        // The coupon map from the database is copied whole onto the order, so its percentage is
        // stored as the Long 15.
        assertEquals(15L, ((Map<?, ?>) DatabaseServer.read("v2/orders/order1/promotion")).get("discountPercentage"));
    }

    @Test
    public void deliverOrderIsTakenByTheNearestOnlineDriver() throws Exception {
        Order order = new Order();
        order.orderID = "order2";
        order.pickupLat = AppHarness.LAT;
        order.pickupLng = AppHarness.LNG;
        api.deliverOrder(order, callback());
        assertEquals("PICKING_UP", await());
        assertEquals(101L, DatabaseServer.read("v2/orders/order2/driverID"));
        assertEquals("PICKING_UP", DatabaseServer.read("v2/orders/order2/status"));

        // no driver left: the server searches past the client's time-out, which reaches the caller
        Settings.requestTimeOut = 1;
        Settings.maximumRequestRetriesPerOrder = 0;
        // Writing null removes every available driver, so Backend's nearestDriver finds none and
        // the search keeps looping.
        DatabaseServer.update(Collections.singletonMap("v2/dispatch/availableDriversCurrentLocation", null));
        order.orderID = "order3";
        api.deliverOrder(order, callback());
        try {
            assertTrue(await() instanceof TimeoutError);
        } finally {
            // Backend's search loop ends as soon as the status leaves SEARCHING_ON_DRIVERS, so
            // this write stops it whether or not the assertion passed.
            DatabaseServer.update(Collections.singletonMap("v2/orders/order3/status", "CLIENT_EARLY_CANCELLED"));
        }
    }
}
