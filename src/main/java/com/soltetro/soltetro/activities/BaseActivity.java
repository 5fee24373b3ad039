/*
 * Base for the app's activities. Subclasses supply the step navigation, and both alert helpers
 * show a message with one OK button through CustomAlertDialog.
 */
package com.soltetro.soltetro.activities;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.soltetro.soltetro.CustomAlertDialog;
import com.soltetro.soltetro.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shows the screen that follows the one shown now; bundle carries what that screen needs.
     */
    public abstract void replaceFragment(Bundle bundle);

    /**
     * Use the returning variant when the caller has to dismiss the dialog later.
     */
    public void showAlertWithMessage(String message) {
        showAndGetAlertWithMessage(message);
    }

    public AlertDialog showAndGetAlertWithMessage(String message) {
        return new CustomAlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }
}
