/*
 * Robolectric entry point that runs the app the way a phone would and prints what appears.
 * AppHarness prepares the backend, the device location and the signed-in client, then MainActivity
 * is launched from its launcher intent. Once the client has loaded, it lists the visible texts of
 * the window and of a showing dialog. It then tries to render the window into a PNG.
 */
package com.soltetro.soltetro;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.soltetro.soltetro.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): starts the backend stand-in, places the device, signs the seed's client in, launches MainActivity
 * from its launcher intent and prints what the screen shows; writes target/screen.png where native graphics work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness.signedInDevice();
        MainActivity activity = AppHarness.launch(AppHarness.launcherIntent()).get();
        // The client record is loaded after launch by work off the main thread, so the looper is
        // idled until it is set; reading the screen earlier would show it before it is filled in.
        AppHarness.idleUntil(() -> CustomApplication.getCurrentUser() != null);
        View window = activity.getWindow().getDecorView();
        System.out.println("=== screen: " + activity.getClass().getSimpleName() + " ===");
        for (String text : AppHarness.visibleTexts(window)) {
            System.out.println("  " + text);
        }
        // Only the most recent dialog is printed, and only if it has not been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            for (String text : AppHarness.visibleTexts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
        try {
            // The bitmap takes the decor view's laid-out size; drawing it needs native graphics
            // support.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== picture: " + png.getAbsolutePath() + " ===");
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.out.println("(no picture: " + e + ")");
        }
    }
}
