/*
 * Shows the invite-friends screen, with text built from the referral discount percentage and a
 * share button. The button requests an invitation link for the stored user phone and opens the
 * system share chooser with a message followed by the link. While the request runs, a progress
 * dialog blocks input, and a failed request sends the user to the intro screen. On creation the
 * activity's decline text is hidden and its back text shown; onResume marks the share entry in the
 * navigation view.
 */
package com.soltetro.soltetro.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.network.APIConnector;

public class ShareFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The casts tie this fragment to MainActivity.
        TextView textToHide = ((MainActivity) getActivity()).getDeclineTextView();
        if (textToHide != null && textToHide.getVisibility() == View.VISIBLE) {
            textToHide.setVisibility(View.GONE);
        }
        TextView textToShow = ((MainActivity) getActivity()).getBack();
        if (textToShow != null) {
            textToShow.setVisibility(View.VISIBLE);
        }
        setActionBarTitle(R.string.menu_share);

        View v = inflater.inflate(R.layout.fragment_share, container, false);

        // The percentage gets a trailing percent sign before formatting, so 10 becomes "10%", and
        // an emoji is appended after the formatted text.
        final String inviteFriendsString = String.format(
                getString(R.string.invite_friends),
                Settings.referredByDiscountPercentage + "%") + " \ud83d\ude99 ";
        TextView txtShare = (TextView) v.findViewById(R.id.txt_share);
        txtShare.setText(inviteFriendsString);

        v.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is created on each tap; it cannot be cancelled, so the request
                // cannot be started again while it runs.
                final ProgressDialog invitationProgressDialog = new ProgressDialog(getContext());
                invitationProgressDialog.setMessage(getString(R.string.loading));
                invitationProgressDialog.setCancelable(false);
                invitationProgressDialog.show();
                // The link is requested for the phone number stored in preferences.
                APIConnector.getInstance(getActivity()).generateInvitationLink(Preferences.getInstance(getContext()).getUserPhone(), new GenericCallback() {
                    @Override
                    public void onSuccess(Object result, String message) {
                        // The dialog is dismissed on both success and error. A screen left
                        // meanwhile shares nothing.
                        if (invitationProgressDialog != null) invitationProgressDialog.dismiss();
                        if (!isAdded()) return;
                        Intent sendIntent = new Intent();
                        String msg = String.format(
                                getString(R.string.invite_share_msg),
                                Settings.referredByDiscountPercentage + "%") + " \ud83d\ude99 ";
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The link result is appended straight after the message through its
                        // string form.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, msg + result);
                        sendIntent.setType("text/plain");
                        // The chooser title reuses the invite text shown on screen.
                        startActivity(Intent.createChooser(sendIntent, inviteFriendsString));
                    }

                    @Override
                    public void onError(Object result, String message) {
                        if (invitationProgressDialog != null) invitationProgressDialog.dismiss();
                        // The intro screen is opened only while this fragment is still attached.
                        if (isAdded()) getMainActivity().goToIntroFragment();
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the share entry each time the screen comes back into view.
        getMainActivity().checkNavigationViewItem(R.id.nav_share);
    }
}
