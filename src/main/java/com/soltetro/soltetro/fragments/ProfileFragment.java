/*
 * Shows and edits the signed-in rider's profile. onCreateView fills the name, phone and email
 * fields from the stored phone and the current user, then wires the save button. On save, the
 * button resets the field borders, validates the fields and, if they pass, sends the update
 * through FirebaseHelper behind a progress dialog. After a successful update it stores the phone,
 * refetches the client data to refresh the current user and alerts the result. The host activity
 * must be a MainActivity, which is also cast to BaseActivity for alerts, and the view fields are
 * only set once onCreateView has run.
 */
package com.soltetro.soltetro.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.activities.BaseActivity;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.helpers.FirebaseHelper;
import com.soltetro.soltetro.helpers.HelperMethods;
import com.soltetro.soltetro.models.Rider;

import sa.soltetro.tawseelcommon.utils.PhoneUtils;

public class ProfileFragment extends BaseFragment {

    EditText name;
    EditText phone;
    EditText email;
    Button saveChanges;
    private ProgressDialog progress;

    public ProfileFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is cast to MainActivity here, so any other host activity throws
        // ClassCastException. A visible decline label is hidden while this screen is open.
        TextView decline = ((MainActivity)getActivity()).getDeclineTextView();
        if(decline != null && decline.getVisibility() == View.VISIBLE)
            decline.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        setActionBarTitle(R.string.profile);
        TextView back = ((MainActivity)getActivity()).getBack();
        if(back != null)
            back.setVisibility(View.VISIBLE);
        name = (EditText) rootView.findViewById(R.id.name);
        phone = (EditText) rootView.findViewById(R.id.phone);
        email = (EditText) rootView.findViewById(R.id.email);
        saveChanges = (Button) rootView.findViewById(R.id.saveChanges);

        phone.setText("+" + Preferences.getInstance(getActivity()).getUserPhone());

        // Name and email are filled only when a current user exists and the value is non-null;
        // otherwise the fields keep their layout defaults.
        if(CustomApplication.getCurrentUser() != null){
            if(CustomApplication.getCurrentUser().name != null)
                name.setText(CustomApplication.getCurrentUser().name);
            if(CustomApplication.getCurrentUser().email != null)
                email.setText(CustomApplication.getCurrentUser().email);
        }

        // Sets the grey border before the first display so every field starts unmarked.
        refreshStrokeColor();

        saveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears red borders left by an earlier failed attempt, so only the field failing
                // this time is marked.
                refreshStrokeColor();
                if(validData()){
                    // The dialog is kept in a field so that both callbacks can dismiss it. Making
                    // it non-cancelable blocks input until the update answers.
                    progress = new ProgressDialog(getActivity());
                    progress.setMessage(getString(R.string.loading));
                    progress.setCancelable(false);
                    progress.show();

                    // replace removes every "+" in the text, not only the leading one.
                    final String phoneNumber = phone.getText().toString().replace("+","");

                    FirebaseHelper.getInstance().updateClient(name.getText().toString(),phoneNumber, email.getText().toString(), new GenericCallback() {
                        @Override
                        public void onSuccess(Object object, String successMessage) {
                            Log.e("client updated", successMessage);
                            HelperMethods.dismissDialog(progress);

                            // Preferences are updated only after the server reports success, so a
                            // failed update leaves the stored phone unchanged.
                            Preferences.getInstance(getActivity()).setUserPhone(phoneNumber);
                            // The refetch is not awaited, so the success alert appears before the
                            // current user is replaced. The user is replaced only when the message
                            // equals "Success", and fetch errors are ignored.
                            FirebaseHelper.getInstance().getClientData(new GenericCallback() {
                                @Override
                                public void onSuccess(Object result, String message) {
                                    if (message.equals("Success")) {
                                        Rider client = (Rider) result;
                                        CustomApplication.setCurrentUser(client);
                                    }
                                }

                                @Override
                                public void onError(Object object, String error) {
                                }
                            });

                            ((BaseActivity)getActivity()).showAlertWithMessage(getString(R.string.edit_profile_success));
                        }

                        @Override
                        public void onError(Object object, String errorMessage) {
                            // On failure, neither the stored phone nor the current user is
                            // changed.
                            Log.e("client not updated", errorMessage);
                            HelperMethods.dismissDialog(progress);
                            ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.error_connection));
                        }
                    });
                }

            }
        });

        return rootView;
    }

    /**
     * Checks name, then phone presence, then phone format, then email presence, then email format.
     * The first failure marks that field red, alerts, and returns false. An empty result from
     * validatePhoneNo counts as an invalid phone. Both validators run before the checks, even when
     * an earlier field is empty.
     */
    private Boolean validData() {
        String validPhone = PhoneUtils.validatePhoneNo(phone.getText().toString());
        Boolean validEmail = HelperMethods.isValidEmail(email.getText().toString());
        if(name.getText() != null && !name.getText().toString().isEmpty()) {
            if(phone.getText() != null && !phone.getText().toString().isEmpty()) {
                if (!validPhone.isEmpty()) {
                    if (email != null && !email.getText().toString().isEmpty()) {
                        if (validEmail)
                            return true;
                        else {
                            GradientDrawable myGrad = (GradientDrawable)email.getBackground();
                            myGrad.setStroke(1, getResources().getColor(R.color.red));
                            ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.validEmail));
                        }
                    } else {
                        GradientDrawable myGrad = (GradientDrawable)email.getBackground();
                        myGrad.setStroke(1, getResources().getColor(R.color.red));
                        ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.emailError));
                        // Only this branch also shows a toast on top of the alert.
                        Toast.makeText(getActivity(), getString(R.string.emailError), Toast.LENGTH_LONG).show();
                    }
                } else {
                    GradientDrawable myGrad = (GradientDrawable)phone.getBackground();
                    myGrad.setStroke(1, getResources().getColor(R.color.red));
                    ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.notValidPhone));
                }
            }else {
                GradientDrawable myGrad = (GradientDrawable)phone.getBackground();
                myGrad.setStroke(1, getResources().getColor(R.color.red));
                ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.validation)+" "+getString(R.string.phoneNumber));
            }
        }else {
            GradientDrawable myGrad = (GradientDrawable)name.getBackground();
            myGrad.setStroke(1, getResources().getColor(R.color.red));
            ((BaseActivity)getActivity()).showAlertWithMessage(getString(R.string.totalNameError));
        }
        return false;
    }
    /**
     * Resets all three borders to a 1-pixel grey stroke. Each field background must be a
     * GradientDrawable, or the cast throws. The same casts are used when validData marks a field
     * red.
     */
    private void refreshStrokeColor() {
        GradientDrawable myGrad1 = (GradientDrawable)name.getBackground();
        myGrad1.setStroke(1,getResources().getColor(R.color.darker_grey));

        GradientDrawable myGrad2 = (GradientDrawable)phone.getBackground();
        myGrad2.setStroke(1,getResources().getColor(R.color.darker_grey));

        GradientDrawable myGrad = (GradientDrawable)email.getBackground();
        myGrad.setStroke(1,getResources().getColor(R.color.darker_grey));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the profile item in the navigation drawer on every resume, so the drawer
        // highlight matches this screen after returning to it.
        getMainActivity().checkNavigationViewItem(R.id.nav_profile);
    }
}
