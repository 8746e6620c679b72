// Stand-in for Google Play Billing 3.x (not served here): a product offered for sale. The
// stand-in BillingClient offers none; only test code builds one, from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    /** Empty when the product has no introductory price. */
    public String getIntroductoryPrice() {
        return json.optString("introductoryPrice");
    }
}
