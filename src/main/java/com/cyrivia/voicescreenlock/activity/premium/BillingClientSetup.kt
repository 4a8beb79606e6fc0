/*
 * Builds billing clients and stores the end of the paid period in the app's shared preferences.
 */
package com.cyrivia.voicescreenlock.activity.premium

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import com.cyrivia.voicescreenlock.utils.Constants

/**
 * Builds the billing client for ShopActivity and keeps the end of the paid period. The app counts
 * as upgraded only while the current time is before that end, stored in epoch seconds.
 */
object BillingClientSetup {
    private const val KEY_TIME_UPGRADE = "KEY_TIME_UPGRADE"

    /**
     * Returns a new client on each call; the caller owns it and must connect it and end the
     * connection itself.
     */
    fun getInstance(context: Context, listener: PurchasesUpdatedListener): BillingClient {
        return BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases()
            .build()
    }

    fun updateTimeUpgrade(context: Context, timeUpgrade: Long) {
        context.getSharedPreferences(Constants.APP_DB, Context.MODE_PRIVATE).edit()
            .putLong(KEY_TIME_UPGRADE, timeUpgrade).apply()
    }

    fun isUpgraded(context: Context): Boolean {
        val timeUpgrade = context.getSharedPreferences(Constants.APP_DB, Context.MODE_PRIVATE)
            .getLong(KEY_TIME_UPGRADE, 0)
        // Milliseconds become seconds before the comparison. The default of 0 means never
        // upgraded, since the current time in seconds is already past it.
        return System.currentTimeMillis() / 1000 < timeUpgrade
    }
}
