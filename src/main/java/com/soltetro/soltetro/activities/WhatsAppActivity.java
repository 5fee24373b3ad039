package com.soltetro.soltetro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.soltetro.soltetro.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the location the recipient sent over WhatsApp, a maps link such as
 * "https://maps.google.com/?q=24.7,46.6" or plain "24.7,46.6", and returns it as "lat"/"lng".
 */
public class WhatsAppActivity extends AppCompatActivity {
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    private static final Pattern LAT_LNG = Pattern.compile("(-?\\d{1,2}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)");

    private EditText locationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp);
        locationText = findViewById(R.id.locationText);
        // Text shared to the app, e.g. from WhatsApp's share menu.
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null)
            locationText.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));

        findViewById(R.id.useLocationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] latLng = parse(locationText.getText().toString());
                if (latLng == null) {
                    Toast.makeText(WhatsAppActivity.this, getString(R.string.whatsapp_no_location), Toast.LENGTH_LONG).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_LAT, latLng[0]).putExtra(EXTRA_LNG, latLng[1]));
                finish();
            }
        });
    }

    /**
     * The first "lat,lng" pair in the text (links may encode the comma as %2C), or null.
     */
    static double[] parse(String text) {
        Matcher matcher = LAT_LNG.matcher(Uri.decode(text));
        while (matcher.find()) {
            double lat = Double.parseDouble(matcher.group(1));
            double lng = Double.parseDouble(matcher.group(2));
            if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180)
                return new double[]{lat, lng};
        }
        return null;
    }
}
