/*
 * Shows the main menu, which opens the distance, interval, previous-results and settings screens.
 * It also decides whether to show ads. Play Billing is queried for a single no-ads product. Owning
 * it hides the ad banner and the purchase button; otherwise consent is gathered and the Mobile Ads
 * SDK is started once to load a banner. Each resume checks Play services, then location, activity
 * and notification permissions, counting denials. With all granted, it runs a one-time background
 * move of result files from an old external folder into the app's external files directory.
 */
package se.wellerel.workout.lite;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.crashlytics.internal.model.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class StartScreen extends AppCompatActivity implements PermissionReasonDialog.OkListener, PurchasesUpdatedListener {
    private static final String TAG = "StartScreen";
    /**
     * Request code for google services recoverable error.
     */
    private static final int RC_RECOVER_PLAY_SERVICES = 60;
    /**
     * Request code for permissions.
     */
    private static final int RC_REQUEST_PERMISSIONS = 61;
    /**
     * Set in onCreate from getExternalFilesDir(null), which can return null; the migration then
     * moves nothing.
     */
    protected static File STORE_LOCATION;
    private static final int MIGRATE_ID = 1;
    /**
     * Set when a permission request is denied and consumed once by the next onResume to show the
     * reason dialog.
     */
    private boolean mShowPermDialog = false;
    /**
     * Incremented once per denied request; the third denial makes it 3, and since 3 > 2 the next
     * onResume finishes the activity.
     */
    private int mDenyCount = 0;
    private BillingClient billingClient;
    /**
     * Null until the product details query succeeds; the purchase button is only set up if this is
     * known when the ads SDK starts.
     */
    private ProductDetails noAdsProduct;
    private Button removeAdsButton;
    private AdView adView;
    private static final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private ConsentInformation consentInformation;
    /**
     * Lets initializeMobileAdsSdk run once per activity instance even though consent callbacks and
     * repeated updateAdUi calls may request it several times.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_screen);

        Button distance = findViewById(R.id.distance_button);
        distance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(StartScreen.this, DistanceRun.class);
                startActivity(intent);
            }
        });

        Button interval = findViewById(R.id.interval_button);
        interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartScreen.this, IntervalRun.class);
                startActivity(intent);
            }
        });

        Button previous = findViewById(R.id.previous_button);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(StartScreen.this, PreviousView.class);
                startActivity(i);
            }
        });

        Button settings = findViewById(R.id.settings_button);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(StartScreen.this, SettingsActivity.class);
                startActivity(i);
            }
        });

        removeAdsButton = findViewById(R.id.remove_ads_button);
        adView = findViewById(R.id.adView);

        // Purchases made through launchBillingFlow are delivered to onPurchasesUpdated on this
        // activity.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // On a failed setup no product is queried, so noAdsProduct stays null.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                ImmutableList productList = ImmutableList.from(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("se.wellerel.workout.lite.noads")
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(
                                    @NonNull BillingResult billingResult,
                                    @NonNull List<ProductDetails> productDetailsList) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    return;
                                }
                                // Only the first returned entry is considered, and it is kept only
                                // if its ID is the expected product.
                                ProductDetails pDetails = productDetailsList.get(0);
                                if (!"se.wellerel.workout.lite.noads".equals(pDetails.getProductId())) {
                                    return;
                                }
                                noAdsProduct = pDetails;
                                // Runs after the product is known, so the ownership check can run
                                // and the price can be shown.
                                updateAdUi();
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Set here so it is ready before onResume can start the migration thread.
        StartScreen.STORE_LOCATION = getExternalFilesDir(null);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Takes the first purchased item, refreshes the ad UI and acknowledges it if needed, then
        // stops; a cancel, an error or only pending purchases fall through to a plain refresh.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) {
                if (Purchase.PurchaseState.PURCHASED == p.getPurchaseState()) {
                    updateAdUi();
                    if (!p.isAcknowledged()) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(p.getPurchaseToken())
                                .build();

                        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                            }
                        });
                    }
                    return;
                }
            }
        }
        updateAdUi();
    }

    private void updateAdUi() {
        if (billingClient == null) {
            // Without a billing client ownership cannot be checked, so ads are loaded.
            runOnUiThread(this::loadAds);
            return;
        }
        // The result callback may arrive off the UI thread, which is why every view change below
        // goes through runOnUiThread.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(), (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
                        Purchase p = purchases.get(0);
                        // Only the first owned purchase and its first product are checked;
                        // contains matches the ID as a substring of that product string.
                        if (p.getProducts().get(0).contains("se.wellerel.workout.lite.noads") &&
                                p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            runOnUiThread(this::removeAds);
                            return;
                        }
                    }
                    runOnUiThread(this::loadAds);
                });
    }

    private void removeAds() {
        // INVISIBLE hides the views but keeps the space they take in the layout.
        removeAdsButton.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.INVISIBLE);
    }

    private void loadAds() {
        checkAdsConsent();
    }

    /**
     * Several paths can start the SDK: a consent update error, a form load error, or consent
     * allowing ads after the form. The immediate canRequestAds check below uses consent stored
     * from an earlier session, so ads can start without waiting for the update. The once-only
     * guard in initializeMobileAdsSdk collapses these into one start.
     */
    private void checkAdsConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        loadAndShowError -> {
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                runOnUiThread(this::initializeMobileAdsSdk);
                            }
                            // Consent has been gathered.
                            if (consentInformation.canRequestAds()) {
                                runOnUiThread(this::initializeMobileAdsSdk);
                            }
                        }
                ),
                requestConsentError -> {
                    // Consent gathering failed.
                    runOnUiThread(this::initializeMobileAdsSdk);
                });

        if (consentInformation.canRequestAds()) {
            runOnUiThread(this::initializeMobileAdsSdk);
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value, so the first caller sees false and proceeds, and every
        // later call returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        if (noAdsProduct != null) {
            if (noAdsProduct.getOneTimePurchaseOfferDetails() != null) {
                // Shows the price text as formatted by Play Billing when one-time offer details
                // exist.
                removeAdsButton.setText("Remove ads: " + noAdsProduct.getOneTimePurchaseOfferDetails().getFormattedPrice());
            } else {
                removeAdsButton.setText("Remove ads");
            }
            removeAdsButton.setVisibility(View.VISIBLE);
            removeAdsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImmutableList productDetailsParamsList =
                            ImmutableList.from(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(noAdsProduct)
                                            .build()
                            );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // The outcome reaches onPurchasesUpdated through the listener set in onCreate.
                    billingClient.launchBillingFlow(StartScreen.this, billingFlowParams);
                }
            });
        }
        // Devices with these IDs are served test ads instead of live ones.
        List<String> testDeviceIds = Arrays.asList("FF376DCC52173F8474503F16349AE9FA",
                "317F85D5AC2AF7DC0B050C44D4681D16",
                "76BCF2509131A4E0B8E69426EF19271D",
                "8FC0FA0B68C6D4FF0B7602C65F330090",
                "26FA51529D408D6622635EC15D27E95C",
                "A1E02C92383BB8AF78C90509DC1E62EF",
                "4D229427E61176C04903404D0E017EBD");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();

        // Set before initialize so it applies to all ad requests.
        MobileAds.setRequestConfiguration(configuration);
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(StartScreen.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                if (adView == null) {
                    return;
                }
                // Makes the banner visible again before loading, since removeAds may not have run.
                adView.setVisibility(View.VISIBLE);
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                adView.loadAd(adRequestBuilder.build());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks ownership on each resume once billing is connected; the first check comes from
        // the product query in onCreate.
        if (billingClient != null && billingClient.isReady()) {
            updateAdUi();
        }
        // Only one branch runs per resume, in this order, so the migration is only reached when
        // Play services are fine, the user has not denied three times, no reason dialog is pending
        // and all permissions are granted.
        if (!isPlayServicesOk()) {
            // Replaces the whole layout, so the menu buttons are no longer shown.
            setContentView(R.layout.screen_bad_play_services);
        } else if (mDenyCount > 2) {
            finish();
        } else if (mShowPermDialog) {
            PermissionReasonDialog dialog = new PermissionReasonDialog();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "PERM_TAG");
            // Cleared so the dialog appears once per denial, not on every resume.
            mShowPermDialog = false;
        }  else if (doPermissionsCheck()) {
            // Move results from the old storage folder once.
            SharedPreferences settings = getSharedPreferences("TimeRunnerPrefs", Context.MODE_PRIVATE);
            // The flag is written as true before the thread starts so a later resume cannot start
            // a second one; the thread sets it back to false when storage cannot be read, so a
            // later resume tries again.
            boolean isMigrated = settings.getBoolean("migrated_user_apilevel29", false);
            if (!isMigrated) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("migrated_user_apilevel29", true).apply();
                // Managed dialog built by onCreateDialog and dismissed by the thread via
                // removeDialog.
                showDialog(MIGRATE_ID);
                MigrateToShared migTask = new MigrateToShared(settings);
                migTask.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPermDone() {
        // Called when the reason dialog is confirmed; it asks again for whatever is still missing,
        // and the answer arrives in onRequestPermissionsResult.
        doPermissionsCheck();
    }

    /**
     * Checks Google Play services.
     */
    private boolean isPlayServicesOk() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            // A recoverable error also shows the fix dialog, but the result is false either way,
            // so the error layout is used.
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showErrorDialog(status);
            }
            return false;
        }

        return true;
    }

    /**
     * Does the permission check.
     *
     * @return true if all needed permissions are granted.
     */
    private boolean doPermissionsCheck() {
        int fineResult = ContextCompat.checkSelfPermission(StartScreen.this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int activityRecognitionResult = ContextCompat.checkSelfPermission(StartScreen.this,
                Manifest.permission.ACTIVITY_RECOGNITION);
        int notificationResult = ContextCompat.checkSelfPermission(StartScreen.this,
                Manifest.permission.POST_NOTIFICATIONS);
        List<String> permList = new ArrayList<>();
        // Coarse location is requested together with fine location whenever fine is missing.
        if (fineResult != PackageManager.PERMISSION_GRANTED) {
            permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Activity recognition is a runtime permission only from API 29, and notifications only
        // from API 33; on older versions they are not requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                activityRecognitionResult != PackageManager.PERMISSION_GRANTED) {
            permList.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notificationResult != PackageManager.PERMISSION_GRANTED) {
            permList.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!permList.isEmpty()) {
            // Permission not already granted.
            String[] perms = new String[permList.size()];
            // The request is asynchronous, so this call returns false and the migration waits for
            // the resume that follows the permission prompt.
            ActivityCompat.requestPermissions(StartScreen.this, permList.toArray(perms),
                    RC_REQUEST_PERMISSIONS);
        }

        return permList.isEmpty();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == StartScreen.RC_REQUEST_PERMISSIONS) {
            boolean granted = true;
            // One denial marks the whole request denied: fine location granted but notifications
            // denied still counts one denial. An empty result array, as when the prompt is
            // interrupted, counts as granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (!granted) {
                mShowPermDialog = true;
                ++mDenyCount;
            }
        }
    }

    /**
     * Displays the error dialog if Google Play services is not available or out of date.
     */
    void showErrorDialog(int code) {
        // RC_RECOVER_PLAY_SERVICES comes back in onActivityResult, which only passes it to super.
        GooglePlayServicesUtil.getErrorDialog(code, this,
                RC_RECOVER_PLAY_SERVICES).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A dialog is returned for any id, but only MIGRATE_ID gets the spinner, message and
        // non-cancelable setup.
        ProgressDialog dialog = new ProgressDialog(this);
        if (id == MIGRATE_ID) {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Migrating results...");
            dialog.setCancelable(false);
        }

        return dialog;
    }

    /**
     * Inner thread, so it calls runOnUiThread and removeDialog on the enclosing activity; toasts
     * are posted to the UI thread for that reason.
     */
    private class MigrateToShared extends Thread {
        private SharedPreferences mSettings;

        public MigrateToShared(SharedPreferences settings) {
            mSettings = settings;
        }

        public void run() {
            SharedPreferences.Editor editor = mSettings.edit();
            // When storage is not mounted the flag is reset so a later resume retries, and the
            // progress dialog is closed.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(StartScreen.this, "Storage not available! Cannot migrate files", Toast.LENGTH_LONG).show();
                    }
                });
                editor.putBoolean("migrated_user_apilevel29", false).apply();
                removeDialog(MIGRATE_ID);
                return;
            }
            File dir = Environment.getExternalStorageDirectory();
            if (!dir.canRead()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(StartScreen.this, "Cannot read from storage! Cannot migrate files", Toast.LENGTH_LONG).show();
                    }
                });
                // Same retry path as the unmounted case when the storage root cannot be read.
                editor.putBoolean("migrated_user_apilevel29", false).apply();
                removeDialog(MIGRATE_ID);
                return;
            }
            // listFiles returns null when the folder is missing or cannot be listed, which is
            // handled like an empty folder.
            File[] files = new File(dir.getAbsolutePath() + "/.timerunner/").listFiles(new XmlFileNameFilter());
            if (files != null && files.length != 0) {
                // With no target folder nothing is moved, and the flag stays true.
                if (STORE_LOCATION != null) {
                    simpleMoveAll(STORE_LOCATION, files);
                }
                // Else can't store anything.
            }
            // Else no previous results to migrate.

            removeDialog(MIGRATE_ID);
        }

        /**
         * Copies each file into parent under the same name, then deletes the source. An exception
         * on one file is logged and the loop goes on, so a file that failed to copy is not
         * deleted.
         */
        private void simpleMoveAll(File parent, File[] files) {
            FileChannel source = null;
            FileChannel destination = null;
            for (File sourceFile : files) {
                try {
                    source = new FileInputStream(sourceFile).getChannel();
                    File destFile = new File(parent, sourceFile.getName());
                    // createNewFile does nothing if the file exists; the FileOutputStream then
                    // truncates it, so a same-named file in the target is overwritten.
                    destFile.createNewFile();
                    destination = new FileOutputStream(destFile).getChannel();
                    source.transferTo(0, source.size(), destination);
                    // Deletion comes after the transfer so the source is only removed once the
                    // copy call has returned.
                    sourceFile.delete();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    try {
                        if (source != null) {
                            source.close();
                        }
                        if (destination != null) {
                            destination.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}
