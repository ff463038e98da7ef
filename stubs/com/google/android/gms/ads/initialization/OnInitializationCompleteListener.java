// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs the ad network.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
