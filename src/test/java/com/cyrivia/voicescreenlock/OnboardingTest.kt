/*
 * Walks the first-run flow screen by screen under Robolectric: splash, language, intro,
 * permissions, voice password, first PIN and the boarding password choice. It also covers the
 * version dialogs and consent handling on the splash, and the release of pollers and speech
 * recognizers when screens close. Screens are started directly or reached through AppRun.launch,
 * and each next screen is checked by taking its intent off the shadow application's queue without
 * running it. List helpers wait until every adapter item has a laid-out row before reading radio
 * buttons or clicking positions. Remote config values, version constants, Utils.onShow and the
 * consent flag are all static, so tearDown puts them back after every test.
 */
package com.cyrivia.voicescreenlock

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cyrivia.voicescreenlock.activity.SetVoicePasswordActivity
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.intro.IntroActivity
import com.cyrivia.voicescreenlock.activity.language.LanguageActivity
import com.cyrivia.voicescreenlock.activity.onboarding.BoardingSetPasswordActivity
import com.cyrivia.voicescreenlock.activity.patternlockboarding.PatternLockBoardingActivity
import com.cyrivia.voicescreenlock.activity.permission.NewPermissionActivity
import com.cyrivia.voicescreenlock.activity.pinlockonboarding.CreatePinLockOnboardingActivity
import com.cyrivia.voicescreenlock.adapter.LanguageAdapter
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The first run, screen by screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class OnboardingTest {
    /**
     * A getter rather than a stored value, so each access reads AppRun.app at that moment.
     */
    private val app get() = AppRun.app
    /**
     * Captured when the test instance is created, before any test changes them, so tearDown can
     * restore both version constants.
     */
    private val versions = Constants.CURERENT_VERSION_CODE to Constants.MINIMUM_VERSION_CODE

    @After
    fun tearDown() {
        // Clears the remote config values that the version-dialog tests set.
        FirebaseRemoteConfig.setServerValues(emptyMap())
        Constants.CURERENT_VERSION_CODE = versions.first
        Constants.MINIMUM_VERSION_CODE = versions.second
        Utils.onShow = true
        UserMessagingPlatform.getConsentInformation(app).isAdsDeclined = false
    }

    /** The intent of the next activity the app starts, without running it. */
    private fun nextIntent(): Intent {
        // Polls until the app has started something. The intent is taken off the queue but never
        // run, so no second screen is created.
        var intent: Intent? = null
        AppRun.waitFor { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * Checks that the next started intent targets cls; one queued intent is used up per call.
     */
    private fun assertStarts(cls: Class<*>) = assertEquals(cls.name, nextIntent().component!!.className)

    private fun <T : Activity> open(cls: Class<T>): T = AppRun.start(Intent(app, cls))

    private fun rows(activity: Activity, id: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(id)
        // Every item must be a laid-out child before the helpers can reach a row by position,
        // which needs the tall screen set in @Config.
        AppRun.waitFor { list.childCount == list.adapter!!.itemCount }
        return list
    }

    /**
     * The view holder exists only for rows that are laid out, which rows() waits for.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Each language is keyed as locale plus country, so Spanish with no country is "es" and
     * Brazilian Portuguese is "ptBR".
     */
    private fun locales(list: RecyclerView) = (list.adapter as LanguageAdapter).languages.map { it.locale + it.country }

    /**
     * Adapter positions whose radio button is checked, in order.
     */
    private fun checked(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).filter { row(list, it).findViewById<RadioButton>(R.id.rbCheck).isChecked }

    private fun typePin(activity: Activity, pin: String) {
        val keys = rows(activity, R.id.rvNumberLocks)
        // Keys 1 to 9 sit at positions 0 to 8 and key 0 at position 10. For "5790" that means
        // positions 4, 6, 8, then 10.
        pin.forEach { row(keys, if (it == '0') 10 else it - '1').performClick() }
        AppRun.waitFor { true }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // The splash reads the config and the themes, then opens Language; once a language is set, Home.
    @Test
    fun splashOpensLanguageOnFirstRunAndHomeOnceALanguageIsSet() {
        // Cleared first, so finding four or more themes afterwards shows the splash loaded them
        // itself.
        Constants.themes.clear()
        AppRun.launch()
        val language = AppRun.next<LanguageActivity>()
        assertTrue(Constants.themes.size >= 4)
        // With the default config no version dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())

        language.findViewById<View>(R.id.btnTickLanguage).performClick()
        assertStarts(IntroActivity::class.java)
        // The second launch goes to Home instead, because ticking the language stored it.
        AppRun.launch()
        assertStarts(Home2Activity::class.java)
    }

    // The picked language is stored and the next screens speak it.
    @Test
    fun pickedLanguageIsStoredAndTheNextScreenShowsIt() {
        AppRun.launch()
        val language = AppRun.next<LanguageActivity>()
        val list = rows(language, R.id.rvLanguage)
        // Sixteen languages are listed. The Spanish row is found by its "es" key, not by a fixed
        // position.
        assertEquals(16, list.adapter!!.itemCount)
        row(list, locales(list).indexOf("es")).performClick()
        language.findViewById<View>(R.id.btnTickLanguage).performClick()

        val intro = AppRun.next<IntroActivity>()
        // The intro's Next label and page text come out in Spanish, so the stored language took
        // effect on the next screen.
        assertEquals("Siguiente", text(intro, R.id.tvNext))
        assertTrue(AppRun.texts(intro.window.decorView).contains("Desbloquea tu teléfono con la voz"))
    }

    // Two pages, Next twice, then Permission; the intro is recorded as shown.
    @Test
    fun introPagesThroughToPermission() {
        val intro = open(IntroActivity::class.java)
        val pager = intro.findViewById<ViewPager2>(R.id.viewPager2)
        // The pager has two pages: the first Next moves to page 1, the second leaves for
        // Permission.
        assertEquals(2, pager.adapter!!.itemCount)
        intro.findViewById<View>(R.id.tvNext).performClick()
        assertEquals(1, pager.currentItem)
        intro.findViewById<View>(R.id.tvNext).performClick()

        assertStarts(NewPermissionActivity::class.java)
        assertTrue(intro.isFinishing)
        // SHOW_INTRO_SCREEN defaults to false, so true here means the intro wrote it.
        assertTrue(app.getSharedPreferences(Constants.APP_DB, Context.MODE_PRIVATE)
            .getBoolean(Constants.SHOW_INTRO_SCREEN, false))
    }

    // Each switch asks for its permission and shows it granted; Go opens the voice password.
    @Test
    fun permissionSwitchesAskAndGoOpensVoicePassword() {
        val screen = open(NewPermissionActivity::class.java)
        val shadow = shadowOf(screen)
        val overlay = screen.findViewById<SwitchCompat>(R.id.btnSwitchOverlay)
        assertFalse(overlay.isChecked)
        overlay.performClick()
        // The overlay switch starts the system overlay settings for a result.
        val overlayRequest = shadow.nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayRequest.intent.action)
        // Only that one request is made.
        assertNull(shadow.peekNextStartedActivityForResult())
        // Without overlay permission a returning result shows the denial toast and leaves the
        // switch off.
        shadow.receiveResult(overlayRequest.intent, Activity.RESULT_CANCELED, null)
        assertEquals(screen.getString(R.string.txt_you_have_denied), ShadowToast.getTextOfLatestToast())
        assertFalse(overlay.isChecked)
        // The denial unchecks the switch without asking again.
        assertNull(shadow.peekNextStartedActivityForResult())
        // Both replies return RESULT_CANCELED, so the switch follows the real overlay permission,
        // not the result code. Once granted, the switch is checked and locked.
        ShadowSettings.setCanDrawOverlays(true)
        shadow.receiveResult(overlayRequest.intent, Activity.RESULT_CANCELED, null)
        assertTrue(overlay.isChecked && !overlay.isEnabled)

        val notification = screen.findViewById<SwitchCompat>(R.id.btnSwitchNotification)
        notification.performClick()
        // Notification access also goes through system settings, and exactly one request is made.
        val notificationRequest = shadow.nextStartedActivityForResult
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, notificationRequest.intent.action)
        assertNull(shadow.peekNextStartedActivityForResult())
        // Access is granted before the result returns, so the switch ends checked and disabled.
        AppRun.grantNotificationAccess()
        shadow.receiveResult(notificationRequest.intent, Activity.RESULT_CANCELED, null)
        assertTrue(notification.isChecked && !notification.isEnabled)

        val mic = screen.findViewById<SwitchCompat>(R.id.btnSwitchAudio)
        mic.performClick()
        // The mic asks for RECORD_AUDIO alone, through the runtime permission dialog.
        val micRequest = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), micRequest.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0 is PackageManager.PERMISSION_GRANTED; the grant is also made on the shadow app so a
        // check of the permission agrees.
        screen.onRequestPermissionsResult(micRequest.requestCode, micRequest.requestedPermissions, intArrayOf(0))
        assertTrue(mic.isChecked && !mic.isEnabled)

        // With all three granted, Go moves on to the voice password.
        screen.findViewById<View>(R.id.btnGo).performClick()
        assertStarts(SetVoicePasswordActivity::class.java)
    }

    // The mic listens, the spoken phrase is shown, Set saves it and opens the first PIN.
    @Test
    fun spokenPhraseBecomesTheVoicePassword() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = open(SetVoicePasswordActivity::class.java)
        screen.findViewById<View>(R.id.ivSetVoicePassword).performClick()
        val results = Bundle().apply {
            // The recognizer returns two candidates. Only the first, "Open sesame", is shown and
            // saved.
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Open sesame", "Often sesame"))
        }
        // Delivers the results through the latest speech recognizer the app created.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        AppRun.waitFor { true }

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Open sesame", dialog.findViewById<TextView>(R.id.txtDefaultVoicePassDialog).text.toString())
        dialog.findViewById<View>(R.id.btnSetPin).performClick()
        // The Set button in the dialog stores the phrase before moving to the first PIN screen.
        assertEquals("Open sesame", SharePrefDB(app).voicePassword)
        assertStarts(CreatePinLockOnboardingActivity::class.java)
    }

    @Test
    fun voiceWithoutMicOpensPermissionAndASpeechErrorSetsNothing() {
        val screen = open(SetVoicePasswordActivity::class.java)
        val mic = screen.findViewById<View>(R.id.ivSetVoicePassword)
        // Without RECORD_AUDIO, the mic sends the user to the permission screen instead of
        // listening.
        mic.performClick()
        assertStarts(NewPermissionActivity::class.java)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic.performClick()
        // While a recognizer is listening the mic is disabled.
        assertFalse(mic.isEnabled)
        // A no-match error shows the not-understood toast and re-enables the mic.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(screen.getString(R.string.txt_did_understand), ShadowToast.getTextOfLatestToast())
        assertTrue(mic.isEnabled)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        // The stored phrase is still the default "Hello", the same one the boarding dialog shows.
        assertEquals("Hello", SharePrefDB(app).voicePassword)
    }

    // A new PIN, confirmed, is saved and Home opens.
    @Test
    fun firstPinIsConfirmedSavedAndHomeOpens() {
        val screen = open(CreatePinLockOnboardingActivity::class.java)
        // The first entry only moves the screen to the confirm prompt; nothing is saved yet.
        typePin(screen, "5790")
        assertEquals(screen.getString(R.string.txt_confirm_your_pin), text(screen, R.id.tvBackupPassword))
        typePin(screen, "5790")

        // A matching confirmation saves the PIN, marks it as set, opens Home and finishes this
        // screen.
        assertEquals("5790", SharePrefDB(app).pinLock)
        assertTrue(SharePrefDB(app).isSetPinLock)
        assertStarts(Home2Activity::class.java)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pinConfirmThatDiffersSaysIncorrectAndResetAndPatternSwitchWork() {
        val screen = open(CreatePinLockOnboardingActivity::class.java)
        typePin(screen, "1357")
        // The confirmation differs in its last digit.
        typePin(screen, "1358")
        assertEquals(screen.getString(R.string.txt_incorrect), ShadowToast.getTextOfLatestToast())
        // The stored PIN stays the default "1234" and is not marked set. The screen stays on the
        // confirm prompt.
        assertEquals("1234", SharePrefDB(app).pinLock)
        assertFalse(SharePrefDB(app).isSetPinLock)
        assertEquals(screen.getString(R.string.txt_confirm_your_pin), text(screen, R.id.tvBackupPassword))

        // Reset goes back to the first prompt, and the pattern option is visible and leads to
        // pattern onboarding.
        screen.findViewById<View>(R.id.tvReset).performClick()
        assertEquals(screen.getString(R.string.txt_backup_password), text(screen, R.id.tvBackupPassword))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.lnSwitchPattern).visibility)
        screen.findViewById<View>(R.id.lnSwitchPattern).performClick()
        assertStarts(PatternLockBoardingActivity::class.java)
    }

    // BoardingSetPasswordActivity: the mic opens the voice password; Cancel shows the default passwords once, then Home.
    @Test
    fun boardingPasswordMicOrCancelWithDefaultsOnce() {
        val first = open(BoardingSetPasswordActivity::class.java)
        // The mic leads to the voice password screen without finishing this one, so Cancel can
        // still be pressed.
        first.findViewById<View>(R.id.ivTapMic).performClick()
        assertStarts(SetVoicePasswordActivity::class.java)
        first.findViewById<View>(R.id.btnCancel).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog shows the defaults: voice "Hello" and PIN "1234".
        assertEquals(first.getString(R.string.txt_default_voice_password) + " : Hello",
            dialog.findViewById<TextView>(R.id.txtDefaultVoicePass).text.toString())
        assertEquals(first.getString(R.string.txt_default_pin_is) + " : 1234",
            dialog.findViewById<TextView>(R.id.txtDefaultPin).text.toString())
        // Dismissing the dialog opens Home and finishes the screen.
        dialog.findViewById<View>(R.id.txtCancel).performClick()
        assertStarts(Home2Activity::class.java)
        assertTrue(first.isFinishing)

        // The second time, Cancel goes straight Home. The latest dialog is still the first one, so
        // the defaults dialog is shown only once.
        val second = open(BoardingSetPasswordActivity::class.java)
        second.findViewById<View>(R.id.btnCancel).performClick()
        assertStarts(Home2Activity::class.java)
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    @Config(qualifiers = "+ja")
    fun deviceLanguageMovesThirdAndTheStoredChoiceIsChecked() {
        AppRun.launch()
        val language = AppRun.next<LanguageActivity>()
        var list = rows(language, R.id.rvLanguage)
        // Japanese moves into third place after English and Spanish. There are still 16 entries,
        // so it is moved rather than added.
        assertEquals(listOf("en", "es", "ja", "fr", "hi"), locales(list).take(5))
        assertEquals(16, locales(list).size)
        // On a first run the first row, English, is checked.
        assertEquals(listOf(0), checked(list))

        // Located by its "ptBR" key, so the row is Brazilian even if a plain "pt" row is also
        // listed.
        val brazil = locales(list).indexOf("ptBR")
        row(list, brazil).performClick()
        // Clicking a row moves the single check to it.
        AppRun.waitFor { true }
        assertEquals(listOf(brazil), checked(list))
        language.findViewById<View>(R.id.btnTickLanguage).performClick()
        // Takes the Intro start off the queue, so the next assertStarts sees only the intent from
        // the reopened screen.
        nextIntent()

        // Opened again from Settings: the Brazilian row, not the Portuguese one, is checked; the tick goes Home.
        val again = AppRun.start<LanguageActivity>(Intent(app, LanguageActivity::class.java).putExtra(Constants.FROM_HOME, true))
        list = rows(again, R.id.rvLanguage)
        assertEquals(listOf(brazil), checked(list))
        again.findViewById<View>(R.id.btnTickLanguage).performClick()
        assertStarts(Home2Activity::class.java)
    }

    @Test
    fun belowMinimumVersionTheDialogOnlyLeadsToTheStore() {
        // With these values the app counts as below the minimum version, so the update is forced.
        FirebaseRemoteConfig.setServerValues(mapOf("current_version" to "3", "minimum_version" to "2"))
        AppRun.launch()
        AppRun.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Later is hidden and the dialog cannot be cancelled, so the store button is the only way
        // out.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnDoLater).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.btnGotoStore).performClick()
        // The store button opens a VIEW link ending in this package's id.
        val store = nextIntent()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.data.toString().endsWith("id=${app.packageName}"))
        // Even three seconds later the splash has started nothing more and the dialog is still up:
        // the start does not go on after a forced update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun belowCurrentVersionTheDialogCanBeDismissedAndTheStartGoesOn() {
        // These values put the app below the current version but not below the minimum, so the
        // update is only suggested.
        FirebaseRemoteConfig.setServerValues(mapOf("current_version" to "2", "minimum_version" to "1"))
        AppRun.launch()
        AppRun.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // While the dialog is up the splash waits and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        // Later closes the dialog and the splash continues to Language.
        dialog.findViewById<View>(R.id.btnDoLater).performClick()
        assertFalse(dialog.isShowing)
        assertStarts(LanguageActivity::class.java)
    }

    @Test
    fun declinedConsentStillLeavesTheSplash() {
        // Ads consent is marked declined; the splash must still reach Language.
        UserMessagingPlatform.getConsentInformation(app).isAdsDeclined = true
        AppRun.launch()
        AppRun.next<LanguageActivity>()
    }

    @Test
    fun leavingThePermissionScreenStopsItsPoll() {
        val controller = Robolectric.buildActivity(NewPermissionActivity::class.java).setup()
        // Tapping the overlay switch starts the screen's permission poll before the activity is
        // torn down.
        controller.get().findViewById<View>(R.id.btnSwitchOverlay).performClick()
        controller.pause().stop().destroy()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        // Zero means no main-thread task is left scheduled, so nothing from the poll outlived the
        // screen.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun eachMicTapReleasesTheLastRecognizerAndLeavingReleasesItsOwn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(SetVoicePasswordActivity::class.java).setup()
        val mic = controller.get().findViewById<View>(R.id.ivSetVoicePassword)
        mic.performClick()
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The first recognizer reports the end of speech before the second tap.
        shadowOf(first).triggerOnEndOfSpeech()
        mic.performClick()
        // Each new tap destroys the recognizer it replaces, and the new one stays alive.
        assertTrue(shadowOf(first).isDestroyed)
        val second = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertFalse(shadowOf(second).isDestroyed)
        // Destroying the activity releases the recognizer it still holds.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(second).isDestroyed)
    }
}
