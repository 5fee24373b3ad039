/*
 * Checks that a signed-in client opening the app from the launcher lands on the intro screen. The
 * container must hold IntroFragment, the intro title must be among the visible texts and the back
 * control must be hidden.
 */
package com.soltetro.soltetro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.soltetro.soltetro.AppHarness;
import com.soltetro.soltetro.R;
import com.soltetro.soltetro.fragments.IntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentShowsTheIntroScreen() throws Exception {
        AppHarness.signedInDevice();
        MainActivity activity = AppHarness.launch(AppHarness.launcherIntent()).get();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof IntroFragment);
        assertTrue(AppHarness.visibleTexts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.intro_title)));
        // GONE, the value IntroFragment.onResume sets, so the hidden back control takes no space
        // and INVISIBLE would fail this check.
        assertEquals(android.view.View.GONE, activity.getBack().getVisibility());
    }
}
