/*
 * Robolectric tests drive MainActivity through its navigation drawer to check the share screen and
 * the profile screen against the fake database server. setUp signs in a device, clears the
 * fetched-settings flag and the current user, launches the app and idles until both are loaded
 * again. It then pins the referral discount at 15, so every expected text can use "15%". Share
 * tests press the share button and wait for either a started activity or the intro fragment, and
 * profile tests edit fields, press save and read back what the server holds.
 */
package com.soltetro.soltetro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseServer;
import com.soltetro.soltetro.AppHarness;
import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ShareProfileTest {
    private static final String CLIENT = "v2/users/clients/" + AppHarness.PHONE + "/";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.signedInDevice();
        // These are static and outlive a test, so both are cleared first; otherwise the wait below
        // could end on values left over from an earlier launch.
        Settings.isFetched = false;
        CustomApplication.setCurrentUser(null);
        activity = AppHarness.launch(AppHarness.launcherIntent()).get();
        AppHarness.idleUntil(() -> Settings.isFetched && CustomApplication.getCurrentUser() != null);
        // Set only after the fetch has finished, so the "15%" the tests expect does not depend on
        // fetched settings.
        Settings.referredByDiscountPercentage = 15;
    }

    /**
     * Selects the drawer item by id as a tap would, then idles so the fragment transaction and its
     * loads complete.
     */
    private void open(int item) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        AppHarness.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent clickShare() throws Exception {
        open(R.id.nav_share);
        activity.findViewById(R.id.btn_share).performClick();
        // A one-element array lets the lambda store the intent, because a lambda cannot assign a
        // local.
        final Intent[] started = new Intent[1];
        // The wait ends on success (an activity such as the chooser is started) or on failure (the
        // container now holds the intro fragment), and in the failure case null is returned.
        AppHarness.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IntroFragment);
        return started[0];
    }

    @Test
    public void shareShowsTheDiscountAndSharesAShortLink() throws Exception {
        Intent chooser = clickShare();
        // The on-screen text, the chooser title and the start of the shared message all end with
        // the same suffix: a space, a fixed UTF-16 surrogate pair and a space.
        String invite = activity.getString(R.string.invite_friends, "15%") + " \ud83d\ude99 ";
        assertEquals(invite, text(R.id.txt_share));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(invite, chooser.getStringExtra(Intent.EXTRA_TITLE));
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String message = activity.getString(R.string.invite_share_msg, "15%") + " \ud83d\ude99 ";
        assertTrue(shared.startsWith(message));
        // Everything after the message is the short link, and resolving it must give the shop URL
        // with the client's phone as the referrer.
        assertEquals("https://shop.example?referrer=" + AppHarness.PHONE, Backend.longLink(shared.substring(message.length())));
    }

    @Test
    public void leavingBeforeTheLinkArrivesSharesNothing() throws Exception {
        open(R.id.nav_share);
        activity.findViewById(R.id.btn_share).performClick();
        // Captured straight after the click, while the link request is still pending and its
        // progress dialog is up.
        Dialog progress = ShadowDialog.getLatestDialog();
        activity.goToIntroFragment();
        activity.getSupportFragmentManager().executePendingTransactions();

        // The dialog closing shows the pending request has finished, and only after that can the
        // test check that nothing was started.
        AppHarness.idleUntil(() -> !progress.isShowing());
        AppHarness.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareBackendFailureShowsTheIntro() throws Exception {
        String links = Settings.dynamicLinksURL;
        // A path the cloud functions server does not serve makes link creation fail, and finally
        // restores the static URL so later tests are unaffected.
        Settings.dynamicLinksURL = Settings.cloudFunctionsURL + "/nowhere";
        try {
            assertEquals(null, clickShare());
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IntroFragment);
        } finally {
            Settings.dynamicLinksURL = links;
        }
    }

    @Test
    public void profileIsFilledAndSaveWritesTheClient() throws Exception {
        open(R.id.nav_profile);
        assertEquals("Sara Ahmed", text(R.id.name));
        assertEquals("+" + AppHarness.PHONE, text(R.id.phone));
        assertEquals("sara@example.com", text(R.id.email));

        ((EditText) activity.findViewById(R.id.name)).setText("Sara Ali");
        ((EditText) activity.findViewById(R.id.email)).setText("sara.ali@example.com");
        // The form is valid here, so save reaches the database; the checks after it also cover the
        // stored phone prefix and the cached current user.
        activity.findViewById(R.id.saveChanges).performClick();
        AppHarness.idle();
        assertEquals("Sara Ali", DatabaseServer.read(CLIENT + "name"));
        assertEquals("sara.ali@example.com", DatabaseServer.read(CLIENT + "email"));
        // The stored phone carries a leading plus, while the phone kept in Preferences has none.
        assertEquals("+" + AppHarness.PHONE, DatabaseServer.read(CLIENT + "phone"));
        assertEquals(AppHarness.PHONE, Preferences.getInstance(activity).getUserPhone());
        assertEquals("Sara Ali", CustomApplication.getCurrentUser().name);
        assertTrue(AppHarness.dialogTexts().contains(activity.getString(R.string.edit_profile_success)));
    }

    @Test
    public void profileRefusesEachBadFieldWithItsMessageAndARedBorder() throws Exception {
        open(R.id.nav_profile);
        // Each row holds a field id, a bad value and the message that value must produce.
        Object[][] cases = {
                {R.id.name, "", activity.getString(R.string.totalNameError)},
                {R.id.phone, "", activity.getString(R.string.validation) + " " + activity.getString(R.string.phoneNumber)},
                {R.id.phone, "+96612", activity.getString(R.string.notValidPhone)},
                {R.id.email, "", activity.getString(R.string.emailError)},
                {R.id.email, "sara@example", activity.getString(R.string.validEmail)},
        };
        int red = activity.getResources().getColor(R.color.red);
        for (Object[] c : cases) {
            EditText field = activity.findViewById((Integer) c[0]);
            // The valid value is kept and restored after the case, so each case fails on its own
            // field only.
            String good = field.getText().toString();
            field.setText((String) c[1]);
            activity.findViewById(R.id.saveChanges).performClick();
            AppHarness.idle();
            assertTrue(c[2].toString(), AppHarness.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(c[2]));
            // A refused field's background is a GradientDrawable whose stroke must turn red.
            assertEquals(c[2].toString(), red, shadowOf((GradientDrawable) field.getBackground()).getStrokeColor());
            ShadowDialog.getLatestDialog().dismiss();
            field.setText(good);
        }
        // No refused save reached the server: the stored name is still the seeded one.
        assertEquals("Sara Ahmed", DatabaseServer.read(CLIENT + "name"));
    }
}
