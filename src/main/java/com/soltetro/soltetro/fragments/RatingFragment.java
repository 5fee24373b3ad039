/*
 * Shows the driver of a finished order, takes a star rating and review, and then offers a referral
 * invitation. onCreate reads the order, image flag and driver name from the arguments, and
 * onCreateView uses them to fill the name and fetch the driver's image bytes. The evaluate button
 * sends the rating through FirebaseHelper behind a blocking progress dialog. On success it opens
 * the invite dialog, whose buttons share an invitation link or go straight back to the intro
 * fragment. The progress field is shared by the click handler and the invite dialog.
 */
package com.soltetro.soltetro.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltetro.soltetro.CustomAlertDialog;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.helpers.FirebaseHelper;
import com.soltetro.soltetro.helpers.HelperMethods;
import com.soltetro.soltetro.models.Order;
import com.soltetro.soltetro.network.APIConnector;

import de.hdodenhof.circleimageview.CircleImageView;

public class RatingFragment extends BaseFragment {

    private CircleImageView driverImage;
    private String driverNameValue;
    /**
     * Boxed, but onCreate fills it through getBoolean with a default of false, so it is not null
     * once onCreate has run.
     */
    private Boolean driverHasImage;
    private Order order;
    private RatingBar rbDriver;
    private EditText review;
    /**
     * A new dialog is created on each valid evaluate click. The invite dialog's positive button
     * dismisses the one stored here again.
     */
    private ProgressDialog progress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, or this line throws. A missing
        // "order" entry leaves order null, which skips the image fetch and the rating upload
        // below.
        order = getArguments().getParcelable("order");
        driverHasImage = getArguments().getBoolean("driverHasImage", false);
        driverNameValue = getArguments().getString("driverNameValue");

        // The host must be a MainActivity, or the cast throws ClassCastException.
        TextView back = ((MainActivity) getActivity()).getBack();
        if (back != null)
            back.setVisibility(View.VISIBLE);

        TextView decline = ((MainActivity) getActivity()).getDeclineTextView();
        if (decline != null && decline.getVisibility() == View.VISIBLE)
            decline.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        setActionBarTitle(R.string.screen10Title);
        ((MainActivity) getActivity()).getBack().setVisibility(View.VISIBLE);
        View view = inflater.inflate(R.layout.fragment_rating, container, false);

        TextView driverName = (TextView) view.findViewById(R.id.driverName);
        driverImage = (CircleImageView) view.findViewById(R.id.img_driver);
        Button evaluate = (Button) view.findViewById(R.id.evaluateButton);

        rbDriver = (RatingBar) view.findViewById(R.id.ratingDriver);
        review = (EditText) view.findViewById(R.id.detailsEditText);


        if (driverNameValue != null)
            driverName.setText(driverNameValue);

        // The image is fetched only when the flag is true and there is an order to take the driver
        // ID from.
        if (driverHasImage != null && driverHasImage && order != null) {
            FirebaseHelper.getInstance().getDriverImageFromStorage(order.driverID, new GenericCallback() {
                @Override
                public void onSuccess(Object object, String string) {
                    // The callback's object is taken to be a byte array. BitmapFactory returns
                    // null for bytes it cannot decode, and setImageBitmap(null) then shows no
                    // image.
                    byte[] image = (byte[]) object;
                    Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                    driverImage.setImageBitmap(bmp);
                }
                // Failures are ignored, so the image view keeps whatever the layout gave it.
                @Override
                public void onError(Object object, String string) {
                }
            });
        }

        evaluate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A RatingBar reports 0 when no star is chosen, so an unrated submit goes to the
                // toast branch instead of the upload.
                if (rbDriver.getRating() > 0) {

                    progress = new ProgressDialog(getActivity());
                    progress.setMessage(getString(R.string.loading));
                    // The dialog cannot be cancelled, so only the callbacks or the no-order branch
                    // can close it. This keeps a second submit from starting while the upload is
                    // pending.
                    progress.setCancelable(false);
                    progress.show();

                    if (order != null) {
                        // The float rating is widened to a Double, so 3.5f is sent as 3.5. The
                        // review text is sent as typed and may be empty.
                        FirebaseHelper.getInstance().setOrderRating(order.orderID, Double.valueOf(rbDriver.getRating()), review.getText().toString(), new GenericCallback() {
                            @Override
                            public void onSuccess(Object object, String string) {
                                HelperMethods.dismissDialog(progress);
                                Log.d("Soltetro", "onSuccess " + object.toString());

                                // The callback can arrive after the fragment has been detached.
                                // getActivity is then null and no dialog can be built.
                                if (getActivity() != null)
                                    showInviteDialog();
                            }

                            @Override
                            public void onError(Object object, String string) {
                                // On failure the screen stays as it was, so the user can press
                                // evaluate again.
                                HelperMethods.dismissDialog(progress);
                            }
                        }, getActivity());
                    } else {
                        // Without an order there is nothing to send.
                        HelperMethods.dismissDialog(progress);
                    }

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.notValidRating), Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    private void showInviteDialog() {
        // The discount is formatted with a percent sign, so 10 fills the placeholder as "10%". The
        // string is final because the positive button's listener reuses it as the chooser title.
        final String inviteFriendsString = String.format(getString(R.string.invite_friends), Settings.referredByDiscountPercentage + "%") + " \uD83D\uDE99 ";
        CustomAlertDialog.Builder builder;
        builder = new CustomAlertDialog.Builder(getActivity()).setMessage(inviteFriendsString).setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HelperMethods.dismissDialog(progress);

                final ProgressDialog invitationProgressDialog = new ProgressDialog(getContext());
                invitationProgressDialog.setMessage(getString(R.string.loading));
                invitationProgressDialog.setCancelable(false);
                invitationProgressDialog.show();
                // Requests a link for the phone number stored in Preferences. The returned result
                // is appended to the share text below.
                APIConnector.getInstance(getActivity()).generateInvitationLink(Preferences.getInstance(getContext()).getUserPhone(), new GenericCallback() {
                    @Override
                    public void onSuccess(Object result, String message) {
                        if (invitationProgressDialog != null)
                            invitationProgressDialog.dismiss();
                        // A screen left meanwhile shares nothing.
                        if (!isAdded()) return;

                        Intent sendIntent = new Intent();
                        String shareString = String.format(getString(R.string.invite_share_msg), Settings.referredByDiscountPercentage + "%") + " \uD83D\uDE99 ";
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The link goes straight after the formatted message and its trailing
                        // space.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareString + result);
                        sendIntent.setType("text/plain");
                        // The chooser is titled with the invite message built when the dialog
                        // opened.
                        startActivity(Intent.createChooser(sendIntent, inviteFriendsString));
                        // Once the share sheet is launched, the app returns to the intro screen.
                        getMainActivity().goToIntroFragment();
                    }

                    @Override
                    public void onError(Object result, String message) {
                        if (invitationProgressDialog != null)
                            invitationProgressDialog.dismiss();
                        // A failed link request still leaves this screen, but only while the
                        // fragment is attached.
                        if (isAdded()) getMainActivity().goToIntroFragment();
                    }
                });
            }
        }).setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Any exception from closing the dialog is caught and printed, so the navigation
                // below still runs.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cancelling skips the invitation and returns to the intro screen.
                getMainActivity().goToIntroFragment();
            }
        });
        builder.show();


    }
}
