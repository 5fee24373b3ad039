/*
 * Collects the sender step of a new trip: the sender type, name, phone, package description and an
 * optional package photo, then writes them into the order held by MainActivity. onCreateView binds
 * the widgets and prefills the current user's name and phone. It then attaches radio listeners
 * that swap labels through a LabelsRepository, and restores any values already saved on the order.
 * MainActivity passes picked contacts and photos back through setName, setPhoneNumber and
 * setImageFilePath. On Next, the borders are reset, validData checks the fields, and
 * prepareTripObject uploads a loaded photo before asking the activity to replace the fragment.
 */
package com.soltetro.soltetro.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.LabelsRepository;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.activities.BaseActivity;
import com.soltetro.soltetro.activities.MainActivity;
import com.soltetro.soltetro.helpers.FirebaseHelper;
import com.soltetro.soltetro.helpers.HelperMethods;
import com.soltetro.soltetro.models.Order;

import java.io.File;

import sa.soltetro.tawseelcommon.utils.PhoneUtils;

public class SenderDetailsFragment extends BaseFragment {


    private EditText detailsEditText;
    /**
     * The inflated root is kept so that getSavedInstance and prepareTripObject can look up radio
     * buttons by id after onCreateView has returned.
     */
    private View view;
    /**
     * Filled by getSavedInstance from the activity; the photo cancel listener uses its orderID to
     * decide whether a remote copy must be deleted.
     */
    private Order order;
    private RadioGroup radioGroup;
    private EditText senderNameEditText;
    private EditText phoneNumberEditText;

    /**
     * Rebuilt each time a radio button becomes checked; its sender type decides whether the phone
     * is required, and it supplies the labels and validation messages.
     */
    private LabelsRepository labelsRepository;

    private ImageView packageImage;
    private TextView cancelPhoto;
    /**
     * Path of the chosen photo; a non-null value enables the full-screen popup, and together with
     * BMimage it decides whether prepareTripObject uploads anything.
     */
    private String imageFilePath;
    /**
     * Set only after Glide has decoded the image, so it is null while a load is pending or after a
     * failed load.
     */
    private Bitmap BMimage;
    private PopupWindow popupWindow;
    private ProgressDialog progress;
    private TextView senderName;
    private TextView details;
    private TextView packageImageTitle;
    private ImageView packageImagePopup;

    /**
     * Extra pixels of tolerance added to the drawable width when deciding whether a tap hit the
     * name field's leading icon.
     */
    private final int LEFT_PADDING = 5;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with the labels of the radio1 type, which matches the current user's name and
        // phone prefilled in onCreateView.
        labelsRepository = new LabelsRepository(getActivity(), getResources().getString(R.string.radio1));
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The cast means this fragment only works when hosted by MainActivity, as do the many
        // other casts below.
        TextView back = ((MainActivity) getActivity()).getBack();
        if (back != null)
            back.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setActionBarTitle(R.string.screen1Title);
        view = inflater.inflate(R.layout.fragment_sender_details, container, false);

        this.radioGroup = (RadioGroup) view.findViewById(R.id.senderTypeRadioGroup);
        this.senderNameEditText = (EditText) view.findViewById(R.id.senderNameEditText);


        this.phoneNumberEditText = (EditText) view.findViewById(R.id.phoneNumberEditText);

        // set phone number example
        String phoneEx = PhoneUtils.validatePhoneNo(Settings.Contact_Us_Number);
        // An empty result from validatePhoneNo means the contact number is not usable, so the
        // default hint is kept.
        if (!phoneEx.isEmpty())
            phoneNumberEditText.setHint(getString(R.string.ex) + " " + phoneEx);

        this.detailsEditText = (EditText) view.findViewById(R.id.detailsEditText);

        this.packageImage = (ImageView) view.findViewById(R.id.packageImage);
        ImageButton goToLibrary = (ImageButton) view.findViewById(R.id.goToLibrary);
        ImageButton takePhoto = (ImageButton) view.findViewById(R.id.takePhoto);
        senderName = (TextView) view.findViewById(R.id.senderName);
        details = (TextView) view.findViewById(R.id.details);
        packageImageTitle = (TextView) view.findViewById(R.id.packageImageTitle);
        cancelPhoto = (TextView) view.findViewById(R.id.cancel);


        // With no current user the name is the empty string; the radio listener below compares the
        // field against this same value.
        final String name = CustomApplication.getCurrentUser() != null ? CustomApplication.getCurrentUser().name + "" : "";
        this.senderNameEditText.setText(name);
        // The stored user phone goes through splitPhoneCode before display, and the same
        // conversion is repeated when the radio1 type is checked again.
        phoneNumberEditText.setText(splitPhoneCode(Preferences.getInstance(getActivity()).getUserPhone()));


        cancelPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every local trace of the photo is dropped: thumbnail, popup copy, path and
                // bitmap, so prepareTripObject will report no image.
                packageImage.setImageBitmap(null);
                if (packageImagePopup != null) {
                    packageImagePopup.setImageBitmap(null);
                }
                imageFilePath = null;
                BMimage = null;
                if (cancelPhoto != null) {
                    cancelPhoto.setVisibility(View.GONE);
                }
                ((MainActivity) getActivity()).setPackageImageFilePath(null);
                // A remote copy exists only once an upload in prepareTripObject has set orderID;
                // both delete callbacks ignore the outcome.
                if (order != null && order.orderID != null && !order.orderID.isEmpty())
                    FirebaseHelper.getInstance().deletePackageImage(order.orderID, new GenericCallback() {
                        @Override
                        public void onSuccess(Object result, String message) {

                        }

                        @Override
                        public void onError(Object result, String message) {

                        }
                    });
            }
        });


        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        ImageView page = (ImageView) view.findViewById(R.id.item2);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().cancelNewTrip();
            }
        });

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.pages_indicator_item_highlighted, null);
        page.setImageDrawable(drawable);

        // The four buttons are gathered only so the same listener can be attached to each one in
        // the loop below.
        final RadioButton[] rb = new RadioButton[4];
        RadioButton radio0 = (RadioButton) view.findViewById(R.id.radio0);
        rb[0] = radio0;
        RadioButton radio1 = (RadioButton) view.findViewById(R.id.radio1);
        rb[1] = radio1;
        RadioButton radio2 = (RadioButton) view.findViewById(R.id.radio2);
        rb[2] = radio2;
        RadioButton radio3 = (RadioButton) view.findViewById(R.id.radio3);
        rb[3] = radio3;

        for (int i = 0; i < rb.length; i++) {
            rb[i].setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The repository is rebuilt from the checked button's visible text, so labels,
                    // placeholders, validation messages and the phone rule all follow that text; a
                    // button losing its check turns black again.
                    if (isChecked) {
                        Log.d("Soltetro", "button " + buttonView.getText().toString());

                        labelsRepository = new LabelsRepository(getActivity(), buttonView.getText().toString());

                        buttonView.setTextColor(getResources().getColor(R.color.colorPrimary));
                        senderName.setText(labelsRepository.getSenderNameLabel());
                        senderNameEditText.setHint(labelsRepository.getSenderNamePlaceHolder());
                        details.setText(labelsRepository.getPackageDetailsLabel());
                        detailsEditText.setHint(labelsRepository.getDetailsPlaceHolder());
                        packageImageTitle.setText(labelsRepository.getPackageImageLabel());

                        // Example: checking the radio1 type restores the current user's name and
                        // phone, overwriting what was typed. Checking any other type clears the
                        // name only if it still equals the user's name, so a name typed by hand
                        // survives the switch.
                        if (buttonView.getText().toString().equals(getResources().getString(R.string.radio1))) {
                            senderNameEditText.setText(name);
                            phoneNumberEditText.setText(splitPhoneCode(Preferences.getInstance(getActivity()).getUserPhone()));
                        } else {
                            if (senderNameEditText.getText().toString().equals(name)) {
                                senderNameEditText.setText("");
                            }
                            // The field may hold the number in any local form; it is normalised
                            // to the stored form (966XXXXXXXXX, no "+") before comparing.
                            if (PhoneUtils.validatePhoneNo(phoneNumberEditText.getText().toString()).equals(Preferences.getInstance(getActivity()).getUserPhone())) {
                                phoneNumberEditText.setText("");
                            }
                        }
                    } else {
                        buttonView.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            });
        }
        // This must run after the current user's name and phone are filled in, so that values
        // saved in the order replace those defaults, and after the listeners above are attached,
        // so that the saved type brings its own labels, placeholders and rules.
        getSavedInstance();
        // Measured once here from the left compound drawable of the name field; the listener uses
        // this width for its hit test.
        int widthc = senderNameEditText.getCompoundDrawables()[0].getBounds().width();
        senderNameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event is inspected; returning false for every other touch
                // lets the field focus and edit normally.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Example: with a 48 px icon and a field left edge of 16, any release with a
                    // raw x up to 48 + 16 + 5 = 69 opens the picker.
                    int left = senderNameEditText.getLeft();

                    // touch on the leading drawable opens the contact picker
                    if (event.getRawX() <= widthc + left + LEFT_PADDING) {
                        Log.d("Soltetro", "contactPicker");

                        // Without permission a request is made instead, and
                        // onRequestPermissionsResult launches the picker once it is granted.
                        if (HelperMethods.checkIfContactsPermissionsGranted())
                            ((MainActivity) getActivity()).doLaunchContactPicker();
                        else
                            ActivityCompat.requestPermissions(getActivity(), HelperMethods.permissionsContacts, HelperMethods.RequestContactsId);
                        // Consuming the touch keeps the tap on the icon from also moving focus
                        // into the field.
                        return true;
                    }
                }
                return false;
            }
        });
        goToLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the contact picker: launch the gallery now, or request
                // permission and launch it from onRequestPermissionsResult.
                if (HelperMethods.checkIfGalleryPermissionsGranted())
                    ((MainActivity) getActivity()).doLaunchGallery();
                else
                    ActivityCompat.requestPermissions(getActivity(), HelperMethods.permissionsGallery, HelperMethods.RequestGalleryId);

            }
        });

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The camera follows the same request-then-launch flow using its own request code.
                if (HelperMethods.checkIfCameraPermissionsGranted())
                    ((MainActivity) getActivity()).doLaunchPictureCapture();
                else
                    ActivityCompat.requestPermissions(getActivity(), HelperMethods.permissionsPhoto, HelperMethods.RequestPhotoId);
            }
        });


        packageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the photo is cancelled the path is null, so a tap on the empty thumbnail
                // does nothing.
                if (imageFilePath != null) {
                    LayoutInflater layoutInflater
                            = (LayoutInflater) getActivity()
                            .getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.image_full_screen, null);
                    // A new full-screen popup is built on each tap and handed to the activity;
                    // onDestroy clears that reference.
                    popupWindow = new PopupWindow(
                            popupView,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);
                    ((MainActivity) getActivity()).setPopupWindow(popupWindow);
                    packageImagePopup = (ImageView) popupView.findViewById(R.id.packageImagePopup);
                    // The popup reloads the image from its path rather than reusing BMimage.
                    Glide.with(SenderDetailsFragment.this).load(imageFilePath).into(packageImagePopup);
                    RelativeLayout fullScreenLayout = (RelativeLayout) popupView.findViewById(R.id.packageImageFullScreenLayout);
                    fullScreenLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping anywhere in the full-screen layout closes the popup; a
                            // failure while dismissing is only printed.
                            if (popupWindow.isShowing())
                                try {
                                    popupWindow.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    });

                    popupWindow.setAnimationStyle(android.R.style.Animation);
                    // Anchored to the tapped thumbnail, whose window the popup needs.
                    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                }
            }
        });


        // Borders start grey; the Next handler resets them again so a red border left by a failed
        // check is cleared before the new check.
        refreshStrokeColor();
        // set listeners
        view.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshStrokeColor();
                // validData stops at the first failing field, so only one alert and one red border
                // are shown per press.
                if (validData()) {
                    prepareTripObject(new GenericCallback() {
                        @Override
                        public void onSuccess(Object result, String message) {
                            // A fragment transaction after the activity has saved its state throws
                            // IllegalStateException; it is caught so a late upload callback does
                            // not crash the app.
                            try {
                                ((BaseActivity) getActivity()).replaceFragment(null);
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Left empty because prepareTripObject calls only onSuccess, including
                        // when the upload fails.
                        @Override
                        public void onError(Object result, String message) {
                        }
                    });
                }


            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on resume so it is correct when the user comes back to this step.
        setActionBarTitle(R.string.screen1Title);
    }


    /**
     * Copies what the activity's order already holds back into the widgets. Each field is restored
     * only when its saved value is non-empty, so otherwise the prefilled defaults stay. It needs
     * view and all widget fields bound, which is why it runs from onCreateView.
     */
    public void getSavedInstance() {
        if (getActivity() != null) {
            order = ((MainActivity) getActivity()).getOrder();

            if (order != null) {

                // The type is restored only when both the saved view id and the type string are
                // present.
                if (order.senderTypeViewId != null && order.senderType != null && !order.senderType.isEmpty()) {
                    // radio0 is set back to black before the saved button is checked, and the
                    // saved button is coloured primary just after.
                    RadioButton rb = ((RadioButton) view.findViewById(R.id.radio0));
                    // check() fires the checked-change listeners, which set the saved type's labels,
                    // placeholders and rules; the text colours are also set here by hand.
                    rb.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    // Restoring by view id relies on the ids staying the same each time this
                    // layout is inflated.
                    radioGroup.check(order.senderTypeViewId);

                    // The lookup is guarded in case the saved id matches no button in this view.
                    if (view.findViewById(radioGroup.getCheckedRadioButtonId()) != null)
                        ((RadioButton) view.findViewById(radioGroup.getCheckedRadioButtonId())).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                }
                if (order.senderName != null && !order.senderName.isEmpty())
                    senderNameEditText.setText(order.senderName);
                if (order.senderPhone != null && !order.senderPhone.isEmpty())
                    phoneNumberEditText.setText(splitPhoneCode(order.senderPhone));

                if (order.description != null && !order.description.isEmpty())
                    detailsEditText.setText(order.description);

                // hasImage is a Boolean, so a null value counts as no image; the path comes from
                // the activity, which setImageFilePath sets after a successful load.
                if (order.hasImage != null && order.hasImage) {
                    imageFilePath = ((MainActivity) getActivity()).getPackageImageFilePath();
                    if (imageFilePath != null && !imageFilePath.isEmpty()) {
                        Glide.with(this)
                                .load(imageFilePath)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // Setting the bitmap here lets prepareTripObject upload
                                        // again; the label reads delete, as after a successful
                                        // load in setImageFilePath.
                                        BMimage = resource;
                                        packageImage.setImageBitmap(BMimage);
                                        if (cancelPhoto != null) {
                                            cancelPhoto.setText(getString(R.string.delete));
                                            cancelPhoto.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });

                    }
                }
            }
        }
    }

    /**
     * Checks the name, then the phone's presence, then its format, then the details, in that
     * order. The first failure gets a red border and an alert, and false is returned. Both phone
     * checks apply only to the radio1 and radio2 types, so for the other types an empty or
     * unaccepted number passes.
     */
    public Boolean validData() {
        Log.d("Soltetro", "details value " + this.detailsEditText.getText().toString());
        // Computed before any check; an empty result is what marks the number as not valid further
        // down.
        String phoneNumber = PhoneUtils.validatePhoneNo(phoneNumberEditText.getText().toString());
        if (this.senderNameEditText.getText() == null || this.senderNameEditText.getText().toString().isEmpty()) {
            GradientDrawable myGrad = (GradientDrawable) this.senderNameEditText.getBackground();
            myGrad.setStroke(1, getActivity().getResources().getColor(R.color.red));
            ((BaseActivity) getActivity()).showAlertWithMessage(labelsRepository.getNameValidationText());
            return false;
        }

        // The sender type is compared with string resources, which works because the repository
        // was built from the checked button's text.
        if (labelsRepository.getSenderType().equals(getResources().getString(R.string.radio1)) ||
                labelsRepository.getSenderType().equals(getResources().getString(R.string.radio2))) {
            if (this.phoneNumberEditText.getText() == null || this.phoneNumberEditText.getText().toString().isEmpty()) {
                GradientDrawable myGrad = (GradientDrawable) this.phoneNumberEditText.getBackground();
                myGrad.setStroke(1, getActivity().getResources().getColor(R.color.red));
                ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.validation) + " " + getString(R.string.phoneNumber));
                return false;
            }
        }

        if (labelsRepository.getSenderType().equals(getResources().getString(R.string.radio1)) ||
                labelsRepository.getSenderType().equals(getResources().getString(R.string.radio2))) {
            if (phoneNumber.isEmpty()) {
                GradientDrawable myGrad = (GradientDrawable) this.phoneNumberEditText.getBackground();
                myGrad.setStroke(1, getActivity().getResources().getColor(R.color.red));
                ((BaseActivity) getActivity()).showAlertWithMessage(getString(R.string.notValidPhone));
                return false;
            }
        }
        // A description is required for every sender type.
        if (detailsEditText == null || detailsEditText.getText().toString().isEmpty()) {
            GradientDrawable myGrad = (GradientDrawable) this.detailsEditText.getBackground();
            myGrad.setStroke(1, getActivity().getResources().getColor(R.color.red));
            ((BaseActivity) getActivity()).showAlertWithMessage(labelsRepository.getDetailsValidationText());
            return false;
        }

        return true;
    }


    /**
     * Resets all three fields to a thin grey border; each background must be a GradientDrawable,
     * or the cast throws.
     */
    private void refreshStrokeColor() {
        GradientDrawable myGrad;
        myGrad = (GradientDrawable) this.detailsEditText.getBackground();
        myGrad.setStroke(1, getResources().getColor(R.color.darker_grey));

        myGrad = (GradientDrawable) this.phoneNumberEditText.getBackground();
        myGrad.setStroke(1, getResources().getColor(R.color.darker_grey));

        myGrad = (GradientDrawable) this.senderNameEditText.getBackground();
        myGrad.setStroke(1, getResources().getColor(R.color.darker_grey));
    }

    /**
     * A number returned by the contact picker is shown as validatePhoneNo returns it, which is
     * empty if the number is not accepted.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumberEditText.setText(PhoneUtils.validatePhoneNo(phoneNumber));

    }

    public void setName(String name) {
        this.senderNameEditText.setText(name);
    }

    /**
     * Called with a picked or captured path. Videos and GIFs are rejected by extension after
     * lowercasing, so "clip.MP4" ends with ".mp4" and is refused. Any other path is loaded
     * asynchronously, and the activity only records it once the bitmap decodes. A null path only
     * clears the thumbnail.
     */
    public void setImageFilePath(final String imageFilePath) {

        // The previous path is remembered so that a rejected file can be undone.
        String shownFilePath = this.imageFilePath;
        this.imageFilePath = imageFilePath;
        Log.d("Soltetro", "imageFilePath:setimage " + imageFilePath);
        if (imageFilePath != null) {
            if (imageFilePath.toLowerCase().endsWith(".mp4") || imageFilePath.toLowerCase().endsWith(".mkv") ||
                    imageFilePath.toLowerCase().endsWith(".webm") || imageFilePath.toLowerCase().endsWith(".3gp") ||
                    imageFilePath.toLowerCase().endsWith(".ts") || imageFilePath.toLowerCase().endsWith(".gif")) {
                // The rejected file is not kept: the photo shown stays the one to upload.
                this.imageFilePath = shownFilePath;
                Toast.makeText(getActivity(), getResources().getText(R.string.invalid_photo), Toast.LENGTH_LONG).show();
            } else {
                // While loading, the label offers cancel; after a successful decode it changes to
                // delete.
                if (cancelPhoto != null) {
                    cancelPhoto.setText(getString(R.string.cancel_button));
                    cancelPhoto.setVisibility(View.VISIBLE);

                }
                Glide.with(this)
                        .load(imageFilePath).asBitmap().listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // A failed decode clears BMimage, so prepareTripObject skips the upload
                        // even though the path is still set; returning false leaves the failure to
                        // Glide's default handling.
                        BMimage = null;
                        packageImage.setImageBitmap(null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        BMimage = resource;
                        if (cancelPhoto != null) {
                            cancelPhoto.setText(getString(R.string.delete));

                        }
                        // The activity may be gone by the time an asynchronous load finishes.
                        if (getActivity() != null) {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.setPackageImageFilePath(imageFilePath);
                        }
                        // Returning false lets Glide put the bitmap into packageImage itself.
                        return false;
                    }
                }).placeholder(R.drawable.loading).into(packageImage);
            }
        } else
            packageImage.setImageBitmap(null);
    }

    /**
     * Writes the form into the activity's order and then uploads the photo if one is loaded. Every
     * branch dismisses the progress dialog, stores the order back on the activity, and calls
     * onSuccess on the callback, so the flow always moves on.
     */
    private void prepareTripObject(GenericCallback callback) {
        progress = startProgress();
        final Order order = ((MainActivity) getActivity()).getOrder();

        order.senderName = this.senderNameEditText.getText().toString();
        // The phone is stored in the normalised form, not in the split form shown in the field.
        order.senderPhone = PhoneUtils.validatePhoneNo(this.phoneNumberEditText.getText().toString());
        order.description = this.detailsEditText.getText().toString();

        // The checked id is stored for restoring the radio later, while the type sent with the
        // order is mapped by the activity from the button's text.
        int checkedId = this.radioGroup.getCheckedRadioButtonId();
        order.senderTypeViewId = checkedId;
        String type = ((MainActivity) getActivity()).getTypeID(((RadioButton) view.findViewById(checkedId)).getText().toString());
        order.senderType = type;

        // An upload needs both a decoded bitmap and a path; a pending or failed load counts as no
        // image.
        if (BMimage != null && imageFilePath != null) {
            FirebaseHelper.getInstance().uploadPackageImage(Uri.fromFile(new File(imageFilePath)), new GenericCallback() {
                @Override
                public void onSuccess(Object result, String message) {
                    HelperMethods.dismissDialog(progress);
                    order.hasImage = true;
                    // The upload returns the order ID, which the cancel listener later uses to
                    // delete the remote photo.
                    order.orderID = (String) result;
                    // The image URL is built from a fixed prefix followed by the order ID and
                    // "/client".
                    order.packageImageUrl = "https://console.firebase.google.com/project/example-project/storage/files/orders/" + order.orderID + "/client";
                    ((MainActivity) getActivity()).setOrder(order);

                    callback.onSuccess("Success", "Success");
                }

                @Override
                public void onError(Object result, String message) {
                    // If the upload fails the trip continues without an image instead of stopping
                    // on this step.
                    HelperMethods.dismissDialog(progress);
                    order.hasImage = false;
                    order.packageImageUrl = "";
                    ((MainActivity) getActivity()).setOrder(order);
                    callback.onSuccess("Success", "Success");
                }
            });
        } else {
            HelperMethods.dismissDialog(progress);
            order.hasImage = false;
            order.packageImageUrl = "";
            ((MainActivity) getActivity()).setOrder(order);
            callback.onSuccess("Success", "Success");
        }
    }

    @Override
    public void onDestroy() {
        // Clears the activity's reference so it does not keep a popup built by a destroyed
        // fragment.
        super.onDestroy();
        ((MainActivity) getActivity()).setPopupWindow(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each request code relaunches the action that asked for permission; only the first result
        // is checked, and a denial does nothing.
        if (requestCode == HelperMethods.RequestContactsId) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((MainActivity) getActivity()).doLaunchContactPicker();
            }
        } else if (requestCode == HelperMethods.RequestPhotoId) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((MainActivity) getActivity()).doLaunchPictureCapture();
            }
        } else if (requestCode == HelperMethods.RequestGalleryId) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((MainActivity) getActivity()).doLaunchGallery();
            }
        }
    }


    /**
     * The dialog cannot be cancelled, so the caller must dismiss it; prepareTripObject does so in
     * each of its branches.
     */
    private ProgressDialog startProgress() {
        ProgressDialog progress = new ProgressDialog(getActivity());

        progress.setMessage(getString(R.string.loading));
        progress.setCancelable(false);
        progress.show();
        return progress;
    }
}
