/*
 * Static helpers for email format checks, runtime permission checks, permission groups with
 * request codes, and a loading dialog. Each permission check asks the application context from
 * CustomApplication and returns true below API 23. Each check covers the same permissions as its
 * matching array.
 */
package com.soltetro.soltetro.helpers;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelperMethods {
	/**
	 * Each array lists the permissions tested by its matching check method. The photo group adds
	 * CAMERA to the two storage permissions of the gallery group.
	 */
	public static String[] PermissionsLocation = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};

	public static String[] permissionsContacts = {
			Manifest.permission.READ_CONTACTS
	};

	public static String[] permissionsGallery = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,

	};

	public static String[] permissionsPhoto = {
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	/**
	 * The four codes 0 to 3 are distinct, so a permission result can be told apart by its request
	 * code.
	 */
	public static int RequestLocationId = 0;
	public static int RequestContactsId = 1;
	public static int RequestGalleryId = 2;
	public static int RequestPhotoId = 3;

	public static boolean isValidEmail(String targetEmail){
		boolean isEmailValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern checkEmal = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = checkEmal.matcher(targetEmail);
		if(matcher.matches()){
			isEmailValid = true;
		}
		return isEmailValid;
	}

	public static boolean checkIfLocationPermissionsGranted()
	{   Log.e("checkIfPermisinsGranted", "checkIfPermisinsGranted");
		// Runtime permission checks exist only from API 23 (M). Below that, permissions are
		// granted at install, hence the true at the end.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int resFine = CustomApplication.getAppContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			int resCoarse = CustomApplication.getAppContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

			// checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any nonzero
			// result means not granted. Both location permissions are required.
			if (resFine != 0 || resCoarse != 0) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

	public static boolean checkIfContactsPermissionsGranted()
	{   Log.e("checkIfPermisinsGranted", "checkIfPermisinsGranted");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int resContacts = CustomApplication.getAppContext().checkSelfPermission(Manifest.permission.READ_CONTACTS);

			if (resContacts != 0) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	public static boolean checkIfGalleryPermissionsGranted()
	{   Log.e("checkIfPermisinsGranted", "checkIfPermisinsGranted");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int resReadStorel = CustomApplication.getAppContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			int resWriteStorel = CustomApplication.getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (resReadStorel != 0 || resWriteStorel!=0) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

	public static boolean checkIfCameraPermissionsGranted()
	{   Log.e("checkIfPermisinsGranted", "checkIfPermisinsGranted");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int resCamera = CustomApplication.getAppContext().checkSelfPermission(Manifest.permission.CAMERA);
			int resReadStorage = CustomApplication.getAppContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			int resWriteStorage = CustomApplication.getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);


			// All three permissions must be granted; one missing makes the result false.
			if (resCamera != 0 || resReadStorage !=0 || resWriteStorage !=0) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Back and outside touches cannot close it, so callers must close it themselves, for
        // example through dismissDialog.
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static void dismissDialog(Dialog progressDialog){
        // Acts only on a non-null dialog that is showing. Any exception is printed and swallowed,
        // so callers never see a failure here.
        try {
            if (progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.hide();
                progressDialog.dismiss();
            }     
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

}
