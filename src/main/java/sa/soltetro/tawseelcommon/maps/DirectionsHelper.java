/*
 * Requests driving routes between two coordinates through the Routing library and hands the result
 * to caller callbacks, either as a whole Route or reduced to its duration value. getInstance
 * stores the API key in a static field that every later request reads, so it must run before any
 * route call. getRoute builds and runs the request and maps the library's four callbacks onto
 * GettingRouteListener. getRouteTimeInSeconds wraps getRoute and passes on only the chosen route's
 * duration.
 */
package sa.soltetro.tawseelcommon.maps;

import android.support.annotation.Nullable;
import android.util.Log;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DirectionsHelper {

    private static final String TAG = DirectionsHelper.class.getSimpleName();
    private static DirectionsHelper directionHelper;
    private static String googleApiKey;


    /**
     * Every call overwrites the shared key, even after the single instance exists, so the most
     * recent key passed here is used by all later requests.
     */
    public static DirectionsHelper getInstance(String googleApiKey) {
        DirectionsHelper.googleApiKey = googleApiKey;
        if (directionHelper == null) {
            directionHelper = new DirectionsHelper();
        }
        return directionHelper;
    }

    public void getRouteTimeInSeconds(double sourceLat, double sourceLng, double destLat, double destLng, @Nullable final GettingTimeRemainingListener gettingTimeRemainingListener) {
        getRoute(sourceLat, sourceLng, destLat, destLng, new GettingRouteListener() {
            @Override
            public void onRouteObtained(Route route) {
                int durationInSeconds = route.getDurationValue();
                // A null listener is allowed here, so the request still runs but its result is
                // dropped.
                if (gettingTimeRemainingListener != null) {
                    gettingTimeRemainingListener.onTimeRemainingObtainedInSeconds(durationInSeconds);
                }
            }

            @Override
            public void onFailure() {
                if (gettingTimeRemainingListener != null) {
                    gettingTimeRemainingListener.onFailure();
                }
            }
        });
    }

    public void getRoute(double sourceLat, double sourceLng, double destLat, double destLng, final GettingRouteListener gettingRouteListener) {
        Routing routing = new Routing.Builder()
                .travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(new RoutingListener() {
                    @Override
                    public void onRoutingFailure(RouteException e) {
                        // The exception message is logged only when a listener is present, so
                        // failures with a null listener go unlogged.
                        if (gettingRouteListener != null) {
                            gettingRouteListener.onFailure();
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onRoutingStart() {

                    }

                    @Override
                    public void onRoutingSuccess(ArrayList<Route> arrayList, int i) {
                        if (gettingRouteListener != null) {
                            // The library passes the list of routes and the index of the one to
                            // use, so only that route reaches the caller.
                            gettingRouteListener.onRouteObtained(arrayList.get(i));
                        }
                    }

                    @Override
                    public void onRoutingCancelled() {
                        if (gettingRouteListener != null) {
                            // Cancellation reaches the caller as onFailure, the same call as a
                            // routing error.
                            gettingRouteListener.onFailure();
                        }
                    }
                })
                .waypoints(new LatLng(sourceLat, sourceLng), new LatLng(destLat, destLng))
                .key(googleApiKey)
                .build();
        // No result is returned from this method; callers get it only through the listener passed
        // in.
        routing.execute();
    }

    public interface GettingRouteListener {
        void onRouteObtained(Route route);

        void onFailure();
    }

    public interface GettingTimeRemainingListener {
        void onTimeRemainingObtainedInSeconds(int secondsRemaining);

        void onFailure();
    }
}
