/*
 * Drives the app's secondary screens under Robolectric on a tall 400x1600dp screen: preview,
 * settings links, the premium shop and its stored upgrade end, the guideline and guide lists, push
 * notifications and the launcher-alias picker. A screen is reached either by clicking a Home
 * button or by starting its manifest component directly. Intents the app starts are then read back
 * from the shadow application's queue, and each read removes one. Purchases are passed straight to
 * ShopActivity.onPurchasesUpdated as Purchase objects built from JSON, and the upgrade end is read
 * from shared preferences. Static fields in Settings and Constants are reset after every test, so
 * the order the tests run in does not matter.
 */
package com.cyrivia.voicescreenlock

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.cyrivia.voicescreenlock.AppRun.app
import com.cyrivia.voicescreenlock.activity.PreviewActivity
import com.cyrivia.voicescreenlock.activity.fakeicon.FakeIconActivity
import com.cyrivia.voicescreenlock.activity.guideline.GuidelineActivity
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.language.LanguageActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.premium.ShopActivity
import com.cyrivia.voicescreenlock.activity.settings.SettingActivity
import com.cyrivia.voicescreenlock.activity.socialdownloader.GuideActivity
import com.cyrivia.voicescreenlock.notification.MyFirebaseMessageService
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Settings
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Preview, settings, premium, guides, push messages and the fake launcher icon. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MoreScreensTest {
    /**
     * One day in seconds (86400), because the stored upgrade end is compared with
     * System.currentTimeMillis() / 1000.
     */
    private val day = 24 * 60 * 60L

    /**
     * Two tests set statics that would otherwise leak into later tests: the fake-icon tests set
     * iconAppId, and the guideline video test sets URL_VIDEO_GUIDE.
     */
    @After
    fun resetStatics() {
        // Settings is a Kotlin object that outlives the test's application.
        Settings.iconAppId = 0
        Constants.URL_VIDEO_GUIDE = ""
    }

    /** Home, then the button [id] on it; returns the screen Home starts. */
    private fun <T : Activity> fromHome(id: Int): T {
        // Home is started fresh every time, so each test's click lands on a new Home screen.
        val home = AppRun.start<Home2Activity>(Intent(app, Home2Activity::class.java))
        home.findViewById<View>(id).performClick()
        return AppRun.next()
    }

    /** An activity as its manifest entry declares it (nothing in the code opens it). */
    private fun <T : Activity> fromManifest(cls: Class<T>): T =
        AppRun.start(Intent().setComponent(ComponentName(app, cls)))

    /**
     * Clicks the view and returns the oldest intent still queued on the shadow application, taking
     * it off the queue. Calls made in order therefore pair each button with the intent it started.
     * If the click started nothing, the result is whatever was left in the queue, or null.
     */
    private fun click(activity: Activity, id: Int): Intent {
        activity.findViewById<View>(id).performClick()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Builds a Purchase from its JSON form for the subscription product. The state argument
     * becomes purchaseState, which the Billing library reads as purchased for 0 and pending for 4.
     * The signature is a fixed string.
     */
    private fun purchase(state: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"${app.packageName}","productId":"remove_ads_sub_1",""" +
            """"purchaseTime":1,"purchaseState":$state,"purchaseToken":"token-1","acknowledged":false}""", "sig"
    )

    /**
     * Feeds one purchase to the listener with the given response code, as the Billing library
     * would after a purchase flow.
     */
    private fun report(shop: ShopActivity, code: Int, state: Int) = shop.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(code).build(), mutableListOf(purchase(state))
    )

    /**
     * The upgrade end as stored in the app's preferences, in seconds; 0 when nothing is stored
     * yet.
     */
    private fun storedEnd() = app.getSharedPreferences(Constants.APP_DB, Context.MODE_PRIVATE)
        .getLong("KEY_TIME_UPGRADE", 0)

    /**
     * Allows up to 5 seconds between the store and this check. For 30 days the gap must fall in
     * 2591995..2592000.
     */
    private fun assertEndIn(days: Int) =
        assertTrue(storedEnd() - System.currentTimeMillis() / 1000 in days * day - 5..days * day)

    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })

    /** The push service as its manifest entry (MESSAGING_EVENT) declares it. */
    private fun pushService(): MyFirebaseMessageService {
        // single() fails unless exactly one service in the package handles MESSAGING_EVENT, so the
        // manifest entry itself is checked.
        val found = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0
        ).single().serviceInfo.name
        assertEquals(MyFirebaseMessageService::class.java.name, found)
        return Robolectric.buildService(MyFirebaseMessageService::class.java).create().get()
    }

    /**
     * Every notification posted so far on the shadow NotificationManager.
     */
    private val notifications
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Enabled state of the launcher alias whose class name is ALIAS_PREFIX followed by the index.
     */
    private fun aliasState(i: Int) = app.packageManager.getComponentEnabledSetting(
        ComponentName(app, FakeIconActivity.ALIAS_PREFIX + i)
    )

    @Test
    fun previewClosesOnTap() {
        // The preview is reached from Home's lnPreview button; a tap anywhere on the preview area
        // must finish it.
        val preview = fromHome<PreviewActivity>(R.id.lnPreview)
        preview.findViewById<View>(R.id.lnScreenPreview).performClick()
        assertTrue(preview.isFinishing)
    }

    @Test
    fun settingsOpensLanguageAndSendsIntents() {
        val settings = fromHome<SettingActivity>(R.id.btnSettings)
        // Language opened from settings carries FROM_HOME = true, and the intent is then started
        // to check that the screen accepts it.
        val language = click(settings, R.id.btnLanguage)
        assertEquals(LanguageActivity::class.java.name, language.component!!.className)
        assertTrue(language.getBooleanExtra("FROM_HOME", false))
        AppRun.start<LanguageActivity>(language)

        // Help and share wrap their real intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        val mail = click(settings, R.id.btnItemMenuHelpAndFeedback)
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        val share = click(settings, R.id.btnItemMenuShare)
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text must end with the store id of this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=${app.packageName}"))
        assertEquals(
            app.getString(R.string.link_privacy_policy),
            click(settings, R.id.btnItemMenuPrivacyPolicy).dataString
        )
        // Shadow activity checks are off here, so starting the market link does not fail and the
        // market URI is what gets recorded.
        assertEquals("market://details?id=${app.packageName}", click(settings, R.id.btnItemMenuRateApp).dataString)
        assertEquals(ShopActivity::class.java.name, click(settings, R.id.btnItemPremium).component!!.className)
    }

    @Test
    fun premiumPlanBuysUnpaidAndReportedPurchaseUpgrades() {
        // The monthly plan is selected before Buy, so the reported purchase later must give a
        // 30-day end.
        val shop = fromHome<ShopActivity>(R.id.btnPremium)
        shop.findViewById<View>(R.id.btnMonthlyPre).performClick()
        shop.findViewById<View>(R.id.btnBuy).performClick()
        // Buy starts no activity, and the state stays unpaid until a purchase result is reported.
        AppRun.waitFor { true }
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(BillingClientSetup.isUpgraded(shop))

        // An OK result with purchaseState 0 counts as bought and stores an end 30 days ahead.
        report(shop, BillingClient.BillingResponseCode.OK, 0)
        assertTrue(BillingClientSetup.isUpgraded(shop))
        assertEndIn(30)
    }

    @Test
    fun guidelineListsSixSteps() {
        // Opened by component because no screen navigates to it.
        val guideline = fromManifest(GuidelineActivity::class.java)
        val steps = listOf(
            R.id.txtContentGuideline1, R.id.txtContentGuideline2, R.id.txtContentGuideline3,
            R.id.txtContentGuideline4, R.id.txtContentGuideline5, R.id.txtContentGuideline6
        ).map { guideline.findViewById<TextView>(it).text.toString() }
        val texts = listOf(
            R.string.txt_select_language, R.string.txt_permission_request, R.string.txt_set_recovery_passcode,
            R.string.txt_important_setup_default, R.string.txt_swipe_to_enable_lock, R.string.txt_establish_lock_type
        )
        // Each step is shown as "Step n : " plus its string, in order: step 1 uses
        // txt_select_language and step 6 uses txt_establish_lock_type.
        assertEquals(texts.mapIndexed { i, text -> "Step ${i + 1} : " + app.getString(text) }, steps)
    }

    @Test
    fun guideListsThreeGuides() {
        val guide = fromManifest(GuideActivity::class.java)
        val list = guide.findViewById<RecyclerView>(R.id.rvGuides)
        // Waits until the list has laid out all three rows before reading their texts.
        AppRun.waitFor { list.childCount == 3 }
        assertEquals(
            listOf(R.string.txt_guide_1, R.string.txt_guide_2, R.string.txt_guide_3).map { app.getString(it) },
            AppRun.texts(list)
        )
    }

    @Test
    fun pushMessagePostsCustomNotification() {
        // Uses the gcm.n. keys of a notification message: gcm.n.e set to "1" marks it as carrying
        // a notification, and the title and body follow. The service must post exactly one
        // notification on notification_channel with the custom layout.
        pushService().onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "Locked"))
        val posted = notifications.single()
        assertEquals("notification_channel", posted.channelId)
        assertEquals(R.layout.notification, posted.contentView.layoutId)
        // The RemoteViews are inflated into a throwaway parent so the title and message views can
        // be read.
        val shown = posted.contentView.apply(app, FrameLayout(app))
        assertEquals(listOf("Hi", "Locked"), listOf(R.id.title, R.id.message).map {
            shown.findViewById<TextView>(it).text.toString()
        })
    }

    @Test
    fun fakeIconSwitchesLauncherAlias() {
        val screen = fromManifest(FakeIconActivity::class.java)
        val rows = screen.findViewById<RecyclerView>(R.id.rvFakeIcon)
        // One row for each name in app_name_array, five in all.
        AppRun.waitFor { rows.childCount == 5 }
        assertEquals(app.resources.getStringArray(R.array.app_name_array).toList(), AppRun.texts(rows))
        // Only selects the third row. The aliases change only when Apply is pressed.
        rows.getChildAt(2).performClick()
        screen.findViewById<View>(R.id.tvApplyFakeIcon).performClick()

        // Exactly one alias is left enabled: index 2 is enabled and the other four are disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState(2))
        listOf(0, 1, 3, 4).forEach { assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState(it)) }
        assertEquals(2, Settings.iconAppId)
        // The launcher now resolves to the chosen alias, and a dialog is shown after applying.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(FakeIconActivity.ALIAS_PREFIX + 2, launcher.component!!.className)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun rateOpensStoreAppElseWebPage() {
        // With activity checks on, starting an intent that no installed activity handles throws,
        // so each install below changes which link the rate button ends up starting.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        fun install(pkg: String, scheme: String) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
        // With only an http handler, rate falls back to the store web page.
        install("org.browser", "http")
        val settings = fromManifest(SettingActivity::class.java)
        assertEquals(
            "http://play.google.com/store/apps/details?id=${app.packageName}",
            click(settings, R.id.btnItemMenuRateApp).dataString
        )
        // Once a market handler exists, the same button starts the market link.
        install("org.store", "market")
        assertEquals("market://details?id=${app.packageName}", click(settings, R.id.btnItemMenuRateApp).dataString)
    }

    @Test
    fun upgradeLastsThePlansDaysOnlyForAPurchasedOkReport() {
        val shop = fromManifest(ShopActivity::class.java)
        // A cancelled result, and an OK result whose purchase is pending (state 4), must both
        // leave the app unpaid.
        report(shop, BillingClient.BillingResponseCode.USER_CANCELED, 0)
        report(shop, BillingClient.BillingResponseCode.OK, 4) // pending
        assertFalse(BillingClientSetup.isUpgraded(shop))

        // Selecting a plan sets the length the next OK report stores: weekly gives 7 days,
        // btnYearly gives 90.
        mapOf(R.id.btnWeeklyPre to 7, R.id.btnYearly to 90).forEach { (plan, days) ->
            shop.findViewById<View>(plan).performClick()
            report(shop, BillingClient.BillingResponseCode.OK, 0)
            assertEndIn(days)
        }
        // Bought a plan's length ago: the end is now, so the upgrade is over; a minute before it, not yet.
        val end = storedEnd()
        // The last plan stored an end 90 days ahead, within 5 seconds. So end - 90 * day lies at
        // most 5 seconds before now, and adding 60 puts the argument about a minute ahead.
        BillingClientSetup.updateTimeUpgrade(shop, end - 90 * day + 60)
        assertTrue(BillingClientSetup.isUpgraded(shop))
        BillingClientSetup.updateTimeUpgrade(shop, end - 90 * day)
        assertFalse(BillingClientSetup.isUpgraded(shop))
    }

    @Test
    fun pushWithoutBodyPostsTheTitleAndDataOnlyPostsNothing() {
        val service = pushService()
        // A message with no gcm.n. notification keys has no notification part, and no notification
        // is posted.
        service.onMessageReceived(message("text" to "data only"))
        assertTrue(notifications.isEmpty())
        // The notification has a title but no body; it is still posted with that title.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hi"))
        val shown = notifications.single().contentView.apply(app, FrameLayout(app))
        assertEquals("Hi", shown.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun leavingTheGuidelineReleasesItsVideo() {
        // Points the guide video at a path inside the app's files directory so the player has a
        // local source.
        Constants.URL_VIDEO_GUIDE = java.io.File(app.filesDir, "guide.mp4").path
        val controller = Robolectric.buildActivity(GuidelineActivity::class.java).setup()
        val video = controller.get().findViewById<JzvdStd>(R.id.videoView)
        // Starting playback makes this player the library's current one.
        video.startButton.performClick()
        assertSame(video, Jzvd.CURRENT_JZVD)
        // Driving the activity through pause, stop and destroy must clear Jzvd's current player.
        controller.pause().stop().destroy()
        assertNull(Jzvd.CURRENT_JZVD)
    }

    @Test
    fun fakeIconChoiceIsKeptAndShownOnReopen() {
        // Set before the screen opens, so the list has to read the stored choice to check row 3.
        Settings.iconAppId = 3
        val rows = fromManifest(FakeIconActivity::class.java).findViewById<RecyclerView>(R.id.rvFakeIcon)
        AppRun.waitFor { rows.childCount == 5 }
        assertEquals(
            listOf(false, false, false, true, false),
            (0 until 5).map { rows.getChildAt(it).findViewById<RadioButton>(R.id.rbIconFake).isChecked }
        )
    }
}
