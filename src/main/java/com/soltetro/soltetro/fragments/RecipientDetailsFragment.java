/*
 * Collects the recipient's name and phone number for the new trip in MainActivity and writes them
 * into its shared Order. onCreateView fills both fields with the current user's details, then
 * getSavedInstance overwrites them with any values already on the order. Two radio buttons switch
 * between filling in the user's own details and clearing them. A touch on the name field's left
 * drawable opens the contact picker, or asks for contacts permission first. The next button
 * validates the fields, copies them into the order through prepareTripObject, and asks the
 * activity to move on.
 */
package com.soltetro.soltetro.fragments;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.activities.BaseActivity;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.helpers.HelperMethods;
import com.soltetro.soltetro.models.Order;

import sa.soltetro.tawseelcommon.utils.PhoneUtils;

public class RecipientDetailsFragment extends BaseFragment {
    private EditText recipientNameEditText;
    private EditText phoneNumberEditText;
    private RadioGroup radioGroup;
    /**
     * Holds "" when there is no current user. The radio listener compares the name field against
     * this to tell whether the user has typed something else.
     */
    private String currentUserName;
    /**
     * Kept so that getSavedInstance and prepareTripObject can look up radio buttons after
     * onCreateView returns.
     */
    private View view;

    /**
     * Extra pixels of touch area past the drawable's width that still count as a tap on the
     * contact icon.
     */
    private final int LEFT_PADDING = 5;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView back = ((MainActivity) getActivity()).getBack();
        if (back != null)
            back.setVisibility(View.VISIBLE);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        setActionBarTitle(R.string.screen3Title);
        view = inflater.inflate(R.layout.fragment_recipient_details, container, false);
        radioGroup = (RadioGroup) view.findViewById(R.id.recipientTypeRadioGroup);

        recipientNameEditText = (EditText) view.findViewById(R.id.recipientNameEditText);
        phoneNumberEditText = (EditText) view.findViewById(R.id.phoneNumberEditText);
        // The hint is set only when the contact number validates to a non-empty value.
        String contactNumber = PhoneUtils.validatePhoneNo(Settings.Contact_Us_Number);
        if(!contactNumber.isEmpty())
            phoneNumberEditText.setHint(getString(R.string.ex) + " " + contactNumber);

        currentUserName = (CustomApplication.getCurrentUser() != null) ? CustomApplication.getCurrentUser().name : "";
        recipientNameEditText.setText(currentUserName);
        phoneNumberEditText.setText(splitPhoneCode(Preferences.getInstance(getActivity()).getUserPhone()));

        // This runs after the user defaults are set, so values already saved on the order take
        // priority when the screen is shown again.
        getSavedInstance();

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        ImageView page = (ImageView) view.findViewById(R.id.item4);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().cancelNewTrip();
            }
        });

        // Highlights the item4 page indicator image.
        Drawable myDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.pages_indicator_item_highlighted, null);
        page.setImageDrawable(myDrawable);

        final RadioButton[] buttons = new RadioButton[2];

        buttons[0] = (RadioButton) view.findViewById(R.id.radio0);
        buttons[1] = (RadioButton) view.findViewById(R.id.radio1);

        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The RadioGroup unchecks the previous button when another is chosen, which
                    // calls this listener with false. The colours of the two buttons therefore
                    // follow the selection.
                    if (isChecked) {
                        Log.d("Soltetro", "button " + compoundButton.getText().toString());
                        compoundButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                        // The branch is chosen by comparing the label with the radio1 string
                        // resource, so that button must keep exactly that text.
                        if (compoundButton.getText().toString().equals(getResources().getString(R.string.radio1))) {
                            recipientNameEditText.setText(currentUserName);
                            phoneNumberEditText.setText(splitPhoneCode(Preferences.getInstance(getActivity()).getUserPhone()));
                        } else {
                            if (recipientNameEditText.getText().toString().equals(currentUserName)) // Dont auto clear the editText if the user started type
                                recipientNameEditText.setText("");
                            // The field may hold the number with or without the country code, so
                            // it is normalised to the stored form before comparing. For example, a
                            // field of "501234567" matches a stored "966501234567".
                            if (PhoneUtils.validatePhoneNo(phoneNumberEditText.getText().toString()).equals(Preferences.getInstance(getActivity()).getUserPhone()))
                                phoneNumberEditText.setText("");
                        }
                    } else
                        compoundButton.setTextColor(getResources().getColor(R.color.black));
                }
            });
        }


        // index 0 is the left compound drawable
        final int widthOfLeftDrawable = recipientNameEditText.getCompoundDrawables()[0].getBounds().width();
        // Only the finger-up event is checked, so a press that starts on the icon and ends
        // elsewhere does not open the picker.
        recipientNameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final int editText_Left = recipientNameEditText.getLeft();

                    Log.d("Soltetro", "contactPicker" + editText_Left);
                    Log.d("Soltetro", "contactPicker" + event.getRawX());
                    // The tap counts as a press on the icon up to the field's left edge plus the
                    // drawable width plus the padding. With a left of 20, a drawable 48 wide and
                    // padding 5, any rawX up to 73 opens the picker.
                    if (event.getRawX() <= editText_Left + widthOfLeftDrawable + LEFT_PADDING) {
                        Log.d("Soltetro", "contactPicker");
                        if (HelperMethods.checkIfContactsPermissionsGranted())
                            ((MainActivity) getActivity()).doLaunchContactPicker();
                        else
                            ActivityCompat.requestPermissions(getActivity(), HelperMethods.permissionsContacts, HelperMethods.RequestContactsId);

                        // Consuming the event keeps the field from handling an icon tap as
                        // ordinary input. Returning false elsewhere leaves normal editing
                        // untouched.
                        return true;
                    }
                }
                return false;
            }
        });

        // Sets both borders to grey before any validation has run.
        refreshStrokeColor();

        view.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both borders are reset first, so only the field that fails this attempt ends up
                // red.
                refreshStrokeColor();
                if (validData()) {
                    prepareTripObject();
                    // The order has already been updated when replaceFragment runs. An
                    // IllegalStateException from the transaction is only printed, and the user
                    // stays on this screen.
                    try {
                        ((BaseActivity) getActivity()).replaceFragment(null);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    public void getSavedInstance() {
        final Order order = ((MainActivity) getActivity()).getOrder();

        if (order != null) {
            // An ID of 0 or null means no choice was saved, so the layout's default selection
            // stays.
            if (order.recipientTypeViewId != null && order.recipientTypeViewId != 0) {
                ((RadioButton) view.findViewById(R.id.radio0)).setTextColor(getResources().getColor(R.color.black));
                // radio0 is turned black first, and then whichever button ends up checked gets the
                // primary colour.
                radioGroup.check(order.recipientTypeViewId);
                ((RadioButton) view.findViewById(radioGroup.getCheckedRadioButtonId())).setTextColor(getResources().getColor(R.color.colorPrimary));
            }

            if (order.recipientName != null && !order.recipientName.isEmpty())
                recipientNameEditText.setText(order.recipientName);

            // The saved phone is passed through splitPhoneCode before display, the same as the
            // user's own number in onCreateView.
            if (order.recipientPhone != null && !order.recipientPhone.isEmpty())
                phoneNumberEditText.setText(splitPhoneCode(order.recipientPhone));
        }
    }


    /**
     * The checks stop at the first failure, giving one red border and one alert. If the name and
     * the phone are both empty, only the name is flagged.
     */
    public Boolean validData() {
        // The phone is normalised once here. An empty result marks the number as invalid in the
        // third check.
        String phoneNumber = PhoneUtils.validatePhoneNo(phoneNumberEditText.getText().toString());
        Boolean validData = true;
        if (recipientNameEditText.getText() == null || recipientNameEditText.getText().toString().isEmpty()) {
            // The field's background must be a GradientDrawable, or this cast throws.
            GradientDrawable myGrad = (GradientDrawable) recipientNameEditText.getBackground();
            myGrad.setStroke(1, getActivity().getResources().getColor(R.color.red));
            validData = false;
            ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.validation) + " " + getString(R.string.recipientNameTitle));
        } else if (phoneNumberEditText.getText() == null || phoneNumberEditText.getText().toString().isEmpty()) {
            GradientDrawable myGrad = (GradientDrawable) phoneNumberEditText.getBackground();
            myGrad.setStroke(1, getActivity().getResources().getColor(R.color.red));
            validData = false;
            ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.validation) + " " + getString(R.string.phoneNumber));
        } else if (phoneNumber.isEmpty()) {
            GradientDrawable myGrad = (GradientDrawable) phoneNumberEditText.getBackground();
            myGrad.setStroke(1, getActivity().getResources().getColor(R.color.red));
            validData = false;
            ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.notValidPhone));
        }

        return validData;
    }

    /**
     * The grey stroke is the neutral state that validData changes to red for a failing field.
     */
    private void refreshStrokeColor() {
        ((GradientDrawable) phoneNumberEditText.getBackground()).setStroke(1, getResources().getColor(R.color.darker_grey));
        ((GradientDrawable) recipientNameEditText.getBackground()).setStroke(1, getResources().getColor(R.color.darker_grey));
    }


    public void setPhoneNumber(String phoneNumber) {
        // The number is shown in its normalised form, not as it was received.
        phoneNumberEditText.setText("" + PhoneUtils.validatePhoneNo(phoneNumber));
    }

    public void setName(String name) {
        recipientNameEditText.setText(name);
    }

    /**
     * This must run only after validData has passed, and MainActivity must already hold an order.
     * The normalised phone is stored, and the order is handed back through setOrder.
     */
    private void prepareTripObject() {
        Order order = ((MainActivity) getActivity()).getOrder();
        order.recipientName = recipientNameEditText.getText().toString();
        order.recipientPhone = PhoneUtils.validatePhoneNo(phoneNumberEditText.getText().toString());

        final int selectedId = radioGroup.getCheckedRadioButtonId();
        // The view ID is saved so that getSavedInstance can check the same button again when the
        // screen returns.
        order.recipientTypeViewId = selectedId;
        // find the radiobutton by returned id
        order.recipientType = ((MainActivity) getActivity()).getTypeID(((RadioButton) view.findViewById(selectedId)).getText().toString());
        ((MainActivity) getActivity()).setOrder(order);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is examined, and the picker opens only after a contacts
        // permission request is granted.
        if (requestCode == HelperMethods.RequestContactsId && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ((MainActivity) getActivity()).doLaunchContactPicker();

    }

}
