/*
 * Starts MainActivity under Robolectric, whose app storage is empty for each test, and checks the
 * first screen. The icon must be a bitmap created from ic_scan, and the activity must use
 * ScanTheme with the launcher mipmap as the app icon. The screen must show the unpaired state, the
 * version label and the pairing hint in two places.
 */
package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensInPairingModeWithNothingStored() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screens.root(activity);
        // get(0) takes the first ImageView in the pre-order walk. Any ImageView placed earlier in
        // the layout would become the one checked here.
        ImageView icon = Screens.all(root, ImageView.class).get(0);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.ic_scan, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(R.style.ScanTheme, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, info.applicationInfo.icon);
        Screens.need(root, "Aucune caisse associée");
        Screens.need(root, "1.3.0");
        // The badge and the camera hint both ask for the pairing QR.
        assertEquals(2, Screens.all(root, TextView.class).stream().filter(view -> view.getText().toString()
                .equals("Scannez le QR code affiché dans AminaVendeur Desktop.")).count());
    }
}
