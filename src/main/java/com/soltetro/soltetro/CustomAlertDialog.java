/*
 * Wraps AlertDialog.Builder behind a builder with the same calls. Each setter forwards to the
 * wrapped builder and returns this, so calls can be chained. show() builds the dialog, shows it
 * and returns it.
 */
package com.soltetro.soltetro;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * The app's message dialog: a message with up to two buttons.
 */
public class CustomAlertDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * A null listener still adds the button; pressing it just closes the dialog.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * With false, the back key and taps outside no longer close the dialog.
         */
        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        /**
         * Each call builds and shows a new dialog from the settings made so far.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
