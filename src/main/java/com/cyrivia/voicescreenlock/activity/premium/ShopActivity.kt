/*
 * Runs the premium subscription screen. It connects to Google Play Billing, shows the prices of
 * three subscriptions, lets the user pick one of three options and launches the purchase flow for
 * it. After setup succeeds, getPriceProduct builds the shared product query that launchBillingSub
 * later reuses, so a purchase only works after that first query. Finished purchases come back
 * through onPurchasesUpdated, which records an expiry time from the selected option and then
 * acknowledges the purchase, after which the screen opens Home2Activity. Existing subscriptions
 * found at connect time go to handleAlreadyPurchase.
 */
package com.cyrivia.voicescreenlock.activity.premium

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.utils.Utils

class ShopActivity : AppCompatActivity(), PurchasesUpdatedListener {


    /**
     * These IDs drive both the price lookup and the purchase. SUB1 fills the weekly price and is
     * bought for option 2, SUB2 fills the one-month price for option 1, and SUB3 fills the
     * three-month price for option 3.
     */
    private val SUB1 = "remove_ads_sub_1"
    private val SUB2 = "remove_ads_sub_2"
    private val SUB3 = "remove_ads_sub_3"
    private lateinit var mBillingClient: BillingClient
    private lateinit var queryProductDetailsParams: QueryProductDetailsParams
    /**
     * Holds the chosen option, always 1, 2 or 3. It starts at 2, so tapping Buy without choosing
     * an option buys SUB1. onPurchasesUpdated also reads it to pick the length of time to grant.
     */
    private var mIndexSelected: Int = 2

    override fun onPurchasesUpdated(
        p0: BillingResult,
        p1: MutableList<Purchase>?
    ) {
        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {

            // The expiry is written only when at least one returned purchase is in the PURCHASED
            // state. Pending purchases record nothing here.
            if (p1?.any { it.purchaseState == Purchase.PurchaseState.PURCHASED } == true) {
                // Works in epoch seconds. For example, if now is 1,700,000,000 and option 2 is
                // selected, 7×24×60×60 = 604,800 is added, giving 1,700,604,800.
                var timeLong = System.currentTimeMillis() / 1000
                when (mIndexSelected) {
                    1 -> {
                        timeLong += 30 * 24 * 60 * 60
                    }

                    2 -> {
                        timeLong += 7 * 24 * 60 * 60
                    }

                    3 -> {
                        timeLong += 90 * 24 * 60 * 60
                    }
                }

                // The length comes from mIndexSelected when the callback runs, not from the
                // product inside the purchase. Changing the selection while a purchase is in
                // progress changes the time granted.
                BillingClientSetup.updateTimeUpgrade(this, timeLong)
            }

            // Runs for every OK result. handlePurchase does its own PURCHASED filtering.
            handlePurchase(p1)
        }
    }





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.setLanguageForApp(this)

        setContentView(R.layout.activity_premium)
        // The order matters. fullScreen() replaces the visibility flags, and fullScreen(window)
        // then ORs its layout flags onto them. Swapping the two calls would wipe out the layout
        // flags.
        fullScreen()

        fullScreen(this.window)

        initData()
        handleEvents()

    }


    @Suppress("DEPRECATION")
    fun fullScreen(window: Window) {
        val decorView = window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }


    @Suppress("DEPRECATION")
    fun fullScreen() {
        // API 12 to 18 gets this branch. API 19 and above gets immersive sticky mode with the
        // navigation bar hidden.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            val v = this.window.decorView
            v.systemUiVisibility = View.GONE
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            decorView.systemUiVisibility = uiOptions
        }
    }

    private fun initData() {
        setupBillingClient()
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            onBackPressed()
        }

        // The option number does not follow the SUB numbers. Option 1 buys SUB2, option 2 buys
        // SUB1 and option 3 buys SUB3. This must stay in line with the price labels in
        // getPriceProduct and the durations in onPurchasesUpdated.
        findViewById<Button>(R.id.btnBuy).setOnClickListener {
            when (mIndexSelected) {
                1 -> {
                    launchBillingSub(SUB2)
                }

                2 -> {
                    launchBillingSub(SUB1)
                }

                3 -> {
                    launchBillingSub(SUB3)
                }
            }
        }

        // Each option listener sets the index and redraws all three backgrounds, so only one
        // option shows as selected at a time. The weekly option uses its own "best" drawables for
        // both states.
        findViewById<ConstraintLayout>(R.id.btnMonthlyPre).setOnClickListener {
            mIndexSelected = 1
            findViewById<ConstraintLayout>(R.id.btnMonthlyPre).setBackgroundResource(R.drawable.bg_pre_select)
            findViewById<ConstraintLayout>(R.id.btnWeeklyPre).setBackgroundResource(R.drawable.bg_pre_best_unse)
            findViewById<ConstraintLayout>(R.id.btnYearly).setBackgroundResource(R.drawable.bg_pre_unse)
        }

        findViewById<ConstraintLayout>(R.id.btnWeeklyPre).setOnClickListener {
            mIndexSelected = 2
            findViewById<ConstraintLayout>(R.id.btnMonthlyPre).setBackgroundResource(R.drawable.bg_pre_unse)
            findViewById<ConstraintLayout>(R.id.btnWeeklyPre).setBackgroundResource(R.drawable.bg_pre_best_select)
            findViewById<ConstraintLayout>(R.id.btnYearly).setBackgroundResource(R.drawable.bg_pre_unse)
        }

        findViewById<ConstraintLayout>(R.id.btnYearly).setOnClickListener {
            mIndexSelected = 3
            findViewById<ConstraintLayout>(R.id.btnMonthlyPre).setBackgroundResource(R.drawable.bg_pre_unse)
            findViewById<ConstraintLayout>(R.id.btnWeeklyPre).setBackgroundResource(R.drawable.bg_pre_best_unse)
            findViewById<ConstraintLayout>(R.id.btnYearly).setBackgroundResource(R.drawable.bg_pre_select)
        }
    }

    private fun handlePurchase(purchases: List<Purchase>?) {
        purchases?.let { it ->
            for (purchase in it) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Purchases that are already acknowledged are skipped, so they never trigger
                    // the move to Home2Activity.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        // The screen moves on only when the acknowledgement succeeds. A failed
                        // acknowledgement leaves the user on this screen.
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                startActivity(Intent(this, Home2Activity::class.java))
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setupBillingClient() {
        // The activity is passed in as the PurchasesUpdatedListener, so purchase results arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClientSetup.getInstance(this, this)

        // Start connection
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(p0: BillingResult) {
                // Both the price query and the purchase query start only after a successful
                // connection. A failed setup leaves queryProductDetailsParams unset.
                if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Kết nối thành công, thực hiện truy vấn thông tin sản phẩm
                    runOnUiThread {
                        getPriceProduct()
                    }
                    // Asks only for subscription purchases. A non-empty list is passed to
                    // handleAlreadyPurchase.
                    mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS).build(),
                        { billingResult, mutableList ->
                            Log.d("6666666", mutableList.size.toString())
                            if (mutableList.size > 0) {
                                handleAlreadyPurchase(mutableList)
                            }
                        })
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun getPriceProduct() {
        // Stored in a field because launchBillingSub reads it again. A purchase therefore depends
        // on this method having already run.
        queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(SUB1)
                    .setProductType(BillingClient.ProductType.SUBS).build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId(SUB2)
                    .setProductType(BillingClient.ProductType.SUBS).build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId(SUB3)
                    .setProductType(BillingClient.ProductType.SUBS).build()
            )
        ).build()

        mBillingClient.queryProductDetailsAsync(
            queryProductDetailsParams!!
        ) { billingResult, productDetailsList ->
            Log.d("5555555555", "ggggggggggggg  ${productDetailsList.size}")
            // Switches to the UI thread because the loop writes to TextViews.
            runOnUiThread {
                productDetailsList.forEach {
                    if (it.productId == SUB1) {
                        Log.d(
                            "555555555",
                            it.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList.get(
                                0
                            )?.formattedPrice.toString()
                        )
                        // Shows the formatted price of the first pricing phase of the first offer.
                        // Any other offers or phases are not shown.
                        findViewById<TextView>(R.id.txtPriceWeek).text =
                            it.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList.get(
                                0
                            )?.formattedPrice
                    } else if (it.productId == SUB2) {
                        Log.d(
                            "555555555",
                            it.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList.get(
                                0
                            )?.formattedPrice.toString()
                        )
                        findViewById<TextView>(R.id.txtPriceOneMonth).text =
                            it.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList.get(
                                0
                            )?.formattedPrice
                    } else if (it.productId == SUB3) {
                        Log.d(
                            "555555555",
                            it.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList.get(
                                0
                            )?.formattedPrice.toString()
                        )
                        findViewById<TextView>(R.id.txtPrice3Month).text =
                            it.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList.get(
                                0
                            )?.formattedPrice
                    }
                }
            }
        }
    }

    private fun handleAlreadyPurchase(mutableList: MutableList<Purchase>?) {
        // Create the listener
        val listener =
            ConsumeResponseListener { billingResult: BillingResult, outToken: String ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                }
            }
        mutableList?.forEach {
            // This check decides which purchases are consumed. Each match is consumed separately
            // by its own purchase token.
            if ((it.products.indexOf(SUB1) > 0) ||
                (it.products.indexOf(SUB2) > 0) ||
                (it.products.indexOf(SUB3) > 0)
            ) {
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(it.purchaseToken)
                    .build()

                // Every consume call shares one listener. That listener only tests the response
                // code.
                mBillingClient.consumeAsync(consumeParams, listener)
            }
        }
    }

    private fun launchBillingSub(sub: String) {
        // Nothing happens if the client is not ready. No query and no purchase flow starts.
        if (mBillingClient.isReady) {
            // Product details are fetched again before each purchase, using the same three-product
            // query that set the prices.
            mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams!!
            ) { billingResult, productDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    productDetailsList.forEach {
                        // The product's position in the returned list is passed as the offer index
                        // to handleBilling.
                        if (it.productId == sub) {
                            handleBilling(
                                it,
                                productDetailsList.indexOf(it)
                            )
                        }
                    }
                }
            }
        }
    }

    private fun handleBilling(
        productDetails: ProductDetails,
        indexOfferDetails: Int = 0
    ) {
        // The billing flow needs the ProductDetails object from queryProductDetailsAsync together
        // with the offer token of the chosen offer.
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(productDetails)
                .setOfferToken(
                    productDetails.subscriptionOfferDetails?.get(indexOfferDetails)?.offerToken.toString()
                )
                .build()
        )

        // Play shows the purchase sheet. Its result reaches this activity through
        // onPurchasesUpdated, not through the value returned here.
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow
        val billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams)
    }
}
