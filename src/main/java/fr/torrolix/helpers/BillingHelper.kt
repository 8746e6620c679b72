/*
 * Wraps a Play Billing client for a single subscription product and reports outcomes through Rx
 * subjects and LiveData. setup builds the client and connects. A successful connection runs
 * querySkuDetails, whose callback stores the first returned SkuDetails and then always runs
 * queryPurchases, which updates stored purchase data and publishes the subscribed flag. subscribe
 * launches the purchase flow from the stored details, and the results arrive in
 * purchasesUpdatedListener, which acknowledges new purchases before announcing them. Every billing
 * response passes through handleBillingResult, so a non-OK code goes to errorSubject instead of
 * running the success step.
 */
package fr.torrolix.helpers

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import fr.torrolix.elements.NMActivity
import io.reactivex.subjects.PublishSubject

object BillingHelper {
    /**
     * Assigned only in setup, so every other method must run after setup or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client: BillingClient

    /**
     * Set true when setup succeeds and false on disconnect; nothing shown here reads it.
     */
    var isAvailable = false

    var subSkuDetail: SkuDetails? = null
        set(value) {
            // Each assignment is mirrored into skuDetailsLiveData, including null when the query
            // returns no details.
            field = value
            skuDetailsLiveData.value = value
        }

    var subscribed = false

    val subscribedSubject = PublishSubject.create<Boolean>()

    val purchaseSubject = PublishSubject.create<Purchase>()

    val errorSubject = PublishSubject.create<BillingResult>()

    val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            handleBillingResult(billingResult) {
                // On OK, each delivered purchase goes to handlePurchase; a null list does nothing.
                purchases?.forEach { handlePurchase(it) }
            }
        }

    var skuDetailsLiveData = MutableLiveData<SkuDetails?>(null)

    /**
     * True only when the details carry a non-empty introductory price; null details or an empty
     * string give false.
     */
    val promotionAvailable
        get() = subSkuDetail?.introductoryPrice.isNullOrEmpty().not()

    fun setup(activity: NMActivity) {
        client = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                handleBillingResult(billingResult) {
                    isAvailable = true
                    querySkuDetails(activity)
                }
            }

            override fun onBillingServiceDisconnected() {
                isAvailable = false
            }
        })
    }

    fun querySkuDetails(activity: NMActivity) {
        val skuList = ArrayList<String>()
        skuList.add("android.vm.subscription.num")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        client.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            handleBillingResult(billingResult) {
                subSkuDetail = skuDetailsList?.firstOrNull()
            }

            // This call sits outside the success block, so purchases are queried even when the
            // details query fails.
            queryPurchases(activity)
        }
    }

    fun queryPurchases(c: Context) {
        val purchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS)
        val billingResult = purchasesResult.billingResult
        handleBillingResult(billingResult) {
            // Only an acknowledged purchase of the subscription counts as subscribed
            val purchase =
                purchasesResult.purchasesList?.firstOrNull { it.sku == "android.vm.subscription.num" && it.isAcknowledged }

            // The purchase is written only when purchaseSync() is false, and cleared only when no
            // qualifying purchase exists and purchaseSync() is true.
            if (purchase != null && !StorageHelper.with(c).purchaseSync()) {
                StorageHelper.with(c).storePurchase(purchase)
            } else if (purchase == null) {
                if (StorageHelper.with(c).purchaseSync()) {
                    StorageHelper.with(c).clearPurchase()
                }
            }

            // Emitted on every successful query, even when the value has not changed.
            subscribed = purchase != null
            subscribedSubject.onNext(subscribed)
        }
    }

    fun subscribe(activity: NMActivity) {
        // Without details, for example before the query returns, the caller gets a built ERROR
        // result instead of a flow.
        if (subSkuDetail != null) {
            val flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(subSkuDetail!!).build()

            val result = client.launchBillingFlow(activity, flowParams)

            // Only a failed launch is reported here; the purchase itself arrives later through
            // purchasesUpdatedListener.
            handleBillingResult(result) {}
        } else {
            errorSubject.onNext(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build()
            )
        }
    }

    fun handleBillingResult(
        billingResult: BillingResult,
        onSuccess: () -> Unit
    ) {
        // Any code other than OK, including a user cancel, is logged and published as an error.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                onSuccess()
            }

            else -> {
                Log.d("BillingIAP", "Code : ${billingResult.responseCode} Message : ${billingResult.debugMessage}")
                errorSubject.onNext(billingResult)
            }
        }
    }

    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Pending purchases are skipped, and purchases that are already acknowledged are not
            // announced again. purchaseSubject fires only after acknowledgement succeeds.
            if (!purchase.isAcknowledged) {
                val acknowledgeParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
                        purchase.purchaseToken
                    )

                client.acknowledgePurchase(
                    acknowledgeParams.build()
                ) { billingResult ->
                    handleBillingResult(billingResult) {
                        purchaseSubject.onNext(purchase)
                    }
                }
            }
        }
    }
}
