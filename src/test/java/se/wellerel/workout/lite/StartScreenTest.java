/*
 * Robolectric tests check five things in StartScreen. Each home button starts its screen, and
 * missing or broken Play services replace the layout. Denied permissions are asked again until the
 * screen gives up, and old result files move only once. Ads follow ownership of the no-ads
 * purchase. PlayServices.status and the billing store's owned purchases are set before start, so
 * the startup checks see them. The ad tests use drawsSomething to tell a rendered banner from a
 * blank one.
 */
package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Native graphics make view.draw write real pixels, and drawsSomething depends on that to see the
 * banner.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest extends DeviceCase {

    @Test
    public void eachHomeButtonOpensItsScreen() {
        StartScreen home = start(StartScreen.class, null);

        ((Button) home.findViewById(R.id.distance_button)).performClick();
        DistanceRun distance = follow(home, DistanceRun.class);
        // A new distance run shows its target as 0.00, with two decimals.
        assertEquals("0.00", ((Button) distance.findViewById(R.id.target_distance_button)).getText().toString());

        ((Button) home.findViewById(R.id.interval_button)).performClick();
        IntervalRun interval = follow(home, IntervalRun.class);
        assertNotNull(interval.findViewById(R.id.interval_radio_group));

        ((Button) home.findViewById(R.id.previous_button)).performClick();
        PreviousView previous = follow(home, PreviousView.class);
        assertNotNull(previous.findViewById(android.R.id.list));

        ((Button) home.findViewById(R.id.settings_button)).performClick();
        SettingsActivity settings = follow(home, SettingsActivity.class);
        Fragment fragment = settings.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        // The settings fragment must sit under the same tag that SettingsTest looks it up by.
        assertTrue(fragment instanceof SettingsFragment);
        assertNotNull(((SettingsFragment) fragment).findPreference("google_fit_sync_v2"));
    }

    /** Draws the view and tells whether its middle shows anything. */
    private static boolean drawsSomething(View view) {
        // The bitmap takes the laid-out size of the view, so a view with zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Samples a single pixel, at half the width and two pixels down, and any alpha above zero
        // counts as drawn. A 320-pixel-wide banner is read at (160, 2).
        return Color.alpha(bitmap.getPixel(view.getWidth() / 2, 2)) != 0;
    }

    @Test
    public void withoutPlayServicesTheHomeScreenIsReplaced() {
        // Set before start so the screen's check at creation sees it. With SERVICE_MISSING the
        // test expects a message and a dialog, while INTERNAL_ERROR below still hides the buttons
        // but shows no dialog.
        PlayServices.status = ConnectionResult.SERVICE_MISSING;
        StartScreen home = start(StartScreen.class, null);
        assertNull(home.findViewById(R.id.distance_button));
        TextView message = (TextView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(message.getText().toString().contains("Play services"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Without the reset, the first case's dialog would still be the latest one and the null
        // check below would fail.
        ShadowDialog.reset();
        PlayServices.status = ConnectionResult.INTERNAL_ERROR;
        home = start(StartScreen.class, null);
        assertNull(home.findViewById(R.id.distance_button));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionsAreAskedAgainUntilTheThirdRound() {
        // All four are denied so that setup asks for them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<StartScreen> controller = Robolectric.buildActivity(StartScreen.class).setup();
        StartScreen home = controller.get();
        ShadowActivity.PermissionsRequest previous = null;
        // Each round answers with fine location denied and the rest granted. After rounds 1 and 2
        // the screen must stay open and show a reason dialog whose neutral button asks again.
        // After round 3 the screen must finish.
        for (int round = 1; round <= 3; round++) {
            ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
            // assertNotSame proves that each round made a fresh request rather than reading the
            // last one again.
            assertNotSame(previous, asked);
            previous = asked;
            assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS),
                    Arrays.asList(asked.requestedPermissions));
            home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            // The screen is paused and resumed, as the system permission dialog would do, before
            // the outcome is checked.
            controller.pause().resume();
            idle();
            if (round < 3) {
                assertFalse(home.isFinishing());
                AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
                reason.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                idle();
            }
        }
        assertTrue(home.isFinishing());
    }

    @Test
    public void oldResultsAreMovedOnceWhenStorageIsMounted() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), ".timerunner");
        assertTrue(old.mkdirs());
        // Two results and one other file are created, and only the .xml files are expected to
        // move.
        for (String name : new String[] {"1.xml", "2.xml", "notes.txt"}) {
            assertTrue(new File(old, name).createNewFile());
        }
        // With storage unmounted first, the migration must stop with a toast and store the flag as
        // false. The flag is read with a default of true, so a missing key would fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityController<StartScreen> controller = Robolectric.buildActivity(StartScreen.class).setup();
        // await waits for the toast instead of assuming it has appeared by the end of setup.
        await("the migration to stop", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Storage not available! Cannot migrate files", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("migrated_user_apilevel29", true));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller.pause().resume();
        // The progress dialog is up right after resume, but the files move later, hence the await
        // below.
        assertEquals("Migrating results...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // One file left means only notes.txt stayed behind.
        await("the migration", () -> old.list().length == 1);
        assertTrue(new File(StartScreen.STORE_LOCATION, "2.xml").exists());
        assertTrue(new File(StartScreen.STORE_LOCATION, "1.xml").exists());
        assertFalse(new File(old, "1.xml").exists());
        assertTrue(new File(old, "notes.txt").exists());
        assertTrue(prefs().getBoolean("migrated_user_apilevel29", false));

        // A file added once the flag is true must stay where it is, because the move runs only
        // once.
        assertTrue(new File(old, "3.xml").createNewFile());
        controller.pause().resume();
        idle();
        assertTrue(new File(old, "3.xml").exists());
    }

    @Test
    public void adsShowUntilTheNoAdsPurchaseIsOwned() {
        // With no no-ads purchase owned, both the button and the banner show.
        StartScreen home = start(StartScreen.class, null);
        Button removeAds = home.findViewById(R.id.remove_ads_button);
        AdView banner = home.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertTrue(removeAds.getText().toString().startsWith("Remove ads: "));
        assertTrue(drawsSomething(banner));
        // The billing client here ends each flow as cancelled, so both must stay visible after the
        // click.
        removeAds.performClick();
        idle();
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The run screen must also draw a banner once its warm-up start button is pressed.
        DistanceRun run = start(DistanceRun.class, null);
        run.findViewById(R.id.distance_warmup_start_button).performClick();
        idle();
        assertTrue(drawsSomething(run.findViewById(R.id.adView)));
    }

    @Test
    public void anOwnedNoAdsPurchaseHidesAdsAndIsAcknowledged() {
        // Owned before start so that the screen's startup purchase query finds it.
        Purchase owned = PlayStore.own("se.wellerel.workout.lite.noads");
        StartScreen home = start(StartScreen.class, null);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.remove_ads_button).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.adView).getVisibility());
        // An OK update carrying the purchase must get it acknowledged. The billing store flips the
        // flag on this same object, so isAcknowledged reads it directly.
        home.onPurchasesUpdated(PlayStore.ok(), Arrays.asList(owned));
        idle();
        assertTrue(owned.isAcknowledged());

        // The run screen must keep its banner hidden as well.
        DistanceRun run = start(DistanceRun.class, null);
        run.findViewById(R.id.distance_warmup_start_button).performClick();
        idle();
        assertEquals(View.INVISIBLE, run.findViewById(R.id.adView).getVisibility());
    }
}
