/*
 * Tests the work MainActivity does on start against the local backend. Each test signs in, places
 * the device, clears the settings-fetched flag, launches and waits until remote config is fetched
 * and the client is loaded. They cover the update prompt driven by the minimum build number,
 * recording a referrer from an opening link and loading the client. They also cover writing
 * version and device info, signing out on a blocked account, and drawer navigation with back.
 */
package com.soltetro.soltetro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.firebase.database.DatabaseServer;
import com.google.firebase.remoteconfig.RemoteConfigServer;
import com.soltetro.soltetro.AppHarness;
import com.soltetro.soltetro.CustomApplication;
import com.soltetro.soltetro.Preferences;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.fragments.IntroFragment;
import com.soltetro.soltetro.fragments.ProfileFragment;
import com.soltetro.soltetro.fragments.ShareFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** What runs when MainActivity starts (version check, invitation, client, device info, status) and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Database path of the seed client's node; the client is keyed by phone under the v2 root.
     */
    private static final String CLIENT = "v2/users/clients/" + AppHarness.PHONE;

    @Before
    public void setUp() throws Exception {
        AppHarness.signedInDevice();
        // Cleared after sign-in, which also fetches remote config, so launch() waits for this
        // launch's own fetch and not the earlier one.
        Settings.isFetched = false;
    }

    @After
    public void tearDown() {
        // Puts back the minimum build number one test raises, so a later test's launch does not
        // show the update prompt.
        RemoteConfigServer.set("minimumBuildNumber", "650");
    }

    private MainActivity launch(Intent intent) throws Exception {
        MainActivity activity = AppHarness.launch(intent).get();
        // Both remote config and the client arrive asynchronously, so the looper is idled until
        // both are in before any assertion.
        AppHarness.idleUntil(() -> Settings.isFetched && CustomApplication.getCurrentUser() != null);
        return activity;
    }

    @Test
    public void updateAlertShowsOnlyWhenTheMinimumBuildIsAboveThisOne() throws Exception {
        // The app records its version as "3.0.650(650)", so 651 is one build above it and must
        // bring up the update message, while 650 equals it and must not.
        RemoteConfigServer.set("minimumBuildNumber", "651");
        MainActivity outdated = launch(AppHarness.launcherIntent());
        assertTrue(AppHarness.dialogTexts().contains(outdated.getString(R.string.update_message)));
        outdated.finish();

        // Dialogs from the first launch are cleared and the fetched flag reset, so the second
        // check sees only what the new activity shows after its own fetch.
        org.robolectric.shadows.ShadowDialog.reset();
        RemoteConfigServer.set("minimumBuildNumber", "650");
        Settings.isFetched = false;
        MainActivity current = launch(AppHarness.launcherIntent());
        assertFalse(AppHarness.dialogTexts().contains(current.getString(R.string.update_message)));
    }

    @Test
    public void invitationDeepLinkRecordsTheReferrer() throws Exception {
        // The referrer query parameter of the opening link must end up under the client's
        // referredBy; the write happens after launch, hence the wait.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example?referrer=966500000077")));
        AppHarness.idleUntil(() -> DatabaseServer.read(CLIENT + "/referredBy") != null);
        assertEquals("966500000077", DatabaseServer.read(CLIENT + "/referredBy"));
    }

    @Test
    public void launchWithoutDeepLinkSendsNoReferral() throws Exception {
        launch(AppHarness.launcherIntent());
        // There is no write to wait for, so the looper is spun ten times with 20 ms pauses, about
        // 200 ms, before checking that referredBy is still absent.
        for (int i = 0; i < 10; i++) {
            AppHarness.idle();
            Thread.sleep(20);
        }
        assertNull(DatabaseServer.read(CLIENT + "/referredBy"));
    }

    @Test
    public void clientIsLoadedDeviceInfoWrittenAndBlockingSignsOut() throws Exception {
        launch(AppHarness.launcherIntent());
        assertEquals("Sara Ahmed", CustomApplication.getCurrentUser().name);
        assertEquals("sara@example.com", CustomApplication.getCurrentUser().email);
        // Version name and build code as the app writes them, with the code in brackets.
        assertEquals("3.0.650(650)", DatabaseServer.read(CLIENT + "/appVersion"));
        assertEquals("Android", ((Map<?, ?>) DatabaseServer.read(CLIENT + "/deviceInfo")).get("os"));

        // A change to accountStatus made in the database while the app runs must be noticed by a
        // listener: the stored phone is cleared and the blocked-account dialog is shown.
        DatabaseServer.update(Collections.singletonMap(CLIENT + "/accountStatus", "BLOCKED"));
        AppHarness.idle();
        assertNull(Preferences.getInstance(RuntimeEnvironment.getApplication()).getUserPhone());
        assertTrue(AppHarness.dialogTexts().contains(RuntimeEnvironment.getApplication().getString(R.string.account_blocked)));
    }

    @Test
    public void drawerOpensProfileAndShareAndBackReturnsToIntro() throws Exception {
        MainActivity activity = launch(AppHarness.launcherIntent());
        android.support.design.widget.NavigationView navigation = activity.findViewById(R.id.navigationView);

        // Drives the drawer menu as a tap would; each chosen item must also be marked checked in
        // the menu.
        navigation.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        AppHarness.idle();
        assertTrue(shown(activity) instanceof ProfileFragment);
        assertTrue(navigation.getMenu().findItem(R.id.nav_profile).isChecked());
        // The profile screen opens with the loaded client's name already in the field.
        assertEquals("Sara Ahmed", ((EditText) activity.findViewById(R.id.name)).getText().toString());

        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        AppHarness.idle();
        assertTrue(shown(activity) instanceof ShareFragment);
        assertTrue(navigation.getMenu().findItem(R.id.nav_share).isChecked());

        // One back press per screen opened from the drawer: the first leaves share, the second
        // leaves profile and lands on the intro.
        activity.getBack().performClick();
        activity.getBack().performClick();
        AppHarness.idle();
        assertTrue(shown(activity) instanceof IntroFragment);
    }

    /**
     * The fragment currently shown in the activity's container.
     */
    private static android.support.v4.app.Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
