/*
 * Home screen where a new order begins. On each resume it sets the app-name title and hides
 * MainActivity's back control. The new-order button builds an Order from the device's current fix,
 * stores it in MainActivity and moves the flow on. Without a fix it leaves the user on this screen
 * and asks them to enable location.
 */
package com.soltetro.soltetro.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.soltetro.soltetro.R;
import com.soltetro.soltetro.models.Order;

/**
 * Home screen: starts a new order picked up at the device's location.
 */
public class IntroFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.findViewById(R.id.newOrderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewOrder();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.app_name);
        // The intro is where the flow starts, so there is nothing to go back to; the null check
        // skips hiding when getBack() returns no view.
        TextView back = getMainActivity().getBack();
        if (back != null)
            back.setVisibility(View.GONE);
    }

    private void startNewOrder() {
        Location location = getMainActivity().getLocation();
        // With no fix, no order is created and MainActivity's order stays unset. A toast explains
        // why, MainActivity is asked to prompt for location, and the screen does not change.
        if (location == null) {
            Toast.makeText(getActivity(), getString(R.string.location_error), Toast.LENGTH_LONG).show();
            getMainActivity().showGapsAlertDialogIfNotEnable();
            return;
        }
        // Client and pickup positions both start at the same device fix; later screens use the
        // pickup as the map's starting point.
        Order order = new Order();
        order.clientLat = location.getLatitude();
        order.clientLng = location.getLongitude();
        order.pickupLat = location.getLatitude();
        order.pickupLng = location.getLongitude();
        getMainActivity().setOrder(order);
        // setOrder must run first so the next screen finds the order; passing null moves on to the
        // sender-details step.
        getMainActivity().replaceFragment(null);
    }
}
