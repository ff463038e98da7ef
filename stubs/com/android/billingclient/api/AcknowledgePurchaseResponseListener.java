// Stand-in for the Play Store billing service (com.android.billingclient), which these machines lack.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
