// Stand-in for the User Messaging Platform consent service (com.google.android.ump).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
