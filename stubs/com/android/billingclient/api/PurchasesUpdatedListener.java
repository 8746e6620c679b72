// Stand-in for Google Play Billing 3.x (not served here): told when a purchase flow ended;
// purchases may be null.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
