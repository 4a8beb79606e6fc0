/*
 * Robolectric tests for turning the lock on from Home, the lock service's overlay, each way of
 * opening the lock, and the welcome back screen. grantAll sets permissions, runLockService builds
 * the service and sends screen-off, overlays lists the overlay windows, and click, speak, typePin
 * and drawPattern feed input. Static fields of AdsManager and Constants are snapshotted when the
 * test class is built and restored after each test, and the service is destroyed, so no test leaks
 * state into the next. typePin needs every keypad view holder to exist, which depends on the
 * screen being tall enough to lay out the whole keypad.
 */
package com.cyrivia.voicescreenlock

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.welcome.WelcomeBackActivity
import com.cyrivia.voicescreenlock.activity.widget.LockScreenServiceView
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import com.cyrivia.voicescreenlock.widget.PatternLockView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Home's lock switch, the lock screen service it starts, and the welcome back screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeLockTest {
    /**
     * A getter, so each access reaches the current test's application.
     */
    private val app get() = AppRun.app
    /**
     * A new SharePrefDB on every access, built on the current application.
     */
    private val prefs get() = SharePrefDB(app)
    /**
     * Takes every static, non-final field of both objects. ArrayList values are copied so later
     * in-place changes cannot alter the snapshot.
     */
    private val saved = listOf(AdsManager.javaClass, Constants.javaClass).flatMap { cls ->
        cls.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
            .map { it.isAccessible = true; it to it.get(null).let { v -> if (v is ArrayList<*>) ArrayList(v) else v } }
    }
    /**
     * Kept so reset and runLockService can destroy a running service.
     */
    private var service: ServiceController<LockScreenServiceView>? = null

    @Before
    fun returningUser() {
        // As the language screen stores a choice.
        Utils.setIsoCountryData("en", "", app)
        // Both calls are needed: setLanguageForApp ignores the stored codes until the choice flag
        // is set.
        Utils.isSetLanguage(app)
    }

    @After
    fun reset() {
        // Destroying the service removes its overlay and receiver before the next test.
        service?.destroy()
        // Restores a fresh copy of each list, so a test that changes a restored list cannot reach
        // the snapshot.
        saved.forEach { (field, value) -> field.set(null, if (value is ArrayList<*>) ArrayList(value) else value) }
    }

    /** Grants overlay, microphone and notification access; gives the listener that got the access. */
    private fun grantAll(): ComponentName {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Returned so a test can check which component received notification access.
        return AppRun.grantNotificationAccess()
    }

    /**
     * Reads the Numbers field of the StateLock/TurnOn document, with a missing field counting as
     * 0. result is read without waiting, so the task must already be complete.
     */
    private fun turnOnCount() = FirebaseFirestore.getInstance().collection("StateLock").document("TurnOn")
        .get().result.getLong("Numbers") ?: 0L

    /**
     * Opens Home directly, skipping the launcher route through the first screens.
     */
    private fun home(): Home2Activity = AppRun.start(Intent(app, Home2Activity::class.java))

    /** Views the service put over all apps. */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** Runs the lock service from [intent] as the platform would and turns the screen off; returns the overlays. */
    private fun runLockService(intent: Intent = Intent(app, LockScreenServiceView::class.java)): List<View> {
        // Guards that the intent, for example the one Home started, really targets the lock
        // service.
        assertEquals(LockScreenServiceView::class.java.name, intent.component!!.className)
        // Any earlier instance is destroyed so only one service runs at a time.
        service?.destroy()
        // create then startCommand with flags 0 and start id 1, as the system does for
        // startService.
        service = Robolectric.buildService(LockScreenServiceView::class.java, intent).create().startCommand(0, 1)
        screenOff()
        return overlays()
    }

    private fun screenOff() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idling runs the service's receiver before the overlays are read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Home with every permission granted starts the service; the screen goes off; returns the lock view. */
    private fun grantedLockedScreen(): View {
        grantAll()
        home()
        // nextStartedService consumes the intent Home sent. single asserts that exactly one
        // overlay appeared.
        return runLockService(shadowOf(app).nextStartedService).single()
    }

    private fun click(view: View, id: Int) {
        // findViewById returns null for an id the view lacks, so a missing button fails the test
        // here.
        view.findViewById<View>(id).performClick()
        // Idling lets the work posted by the click finish before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun speak(lockView: View, phrase: String?) {
        // Tapping the mic creates the recognizer that the shadow then reports as the latest.
        click(lockView, R.id.ivTapMic)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (phrase == null) {
            // A null phrase stands for a failed recognition, delivered as the no-match error.
            recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        } else {
            // Success hands over a single candidate phrase.
            recognizer.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase))
            })
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the digits of [pin] on the lock's keypad (positions 0-8 are 1-9, position 10 is 0). */
    private fun typePin(pinView: View, pin: String) {
        val keypad = pinView.findViewById<RecyclerView>(R.id.rvNumberLocks)
        for (digit in pin) {
            // For example, '1' maps to position 0, '9' to 8 and '0' to 10; position 9 is never
            // used for a digit.
            val position = if (digit == '0') 10 else digit - '1'
            // !! fails if the key's view holder has not been laid out.
            keypad.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Draws the pattern through the cells [ids] (0-8, row by row) with one finger. */
    private fun drawPattern(patternView: View, vararg ids: Int) {
        val view = patternView.findViewById<PatternLockView>(R.id.patternLockView)
        // Uses the same centre geometry as PatternLockView with no padding. For example, a
        // 300-pixel view puts cell 4 at (150, 150).
        fun at(id: Int) = floatArrayOf(view.width * (id % 3 + 0.5f) / 3, view.height * (id / 3 + 0.5f) / 3)
        // One down time for the whole gesture, with event times rising by 1 ms per event.
        val time = SystemClock.uptimeMillis()
        ids.forEachIndexed { i, id ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            // ACTION_DOWN for the first cell and ACTION_MOVE for the rest, each exactly at a cell
            // centre so cellAt hits it.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, at(id)[0], at(id)[1], 0))
        }
        val last = at(ids.last())
        // Lifting at the last cell ends the gesture and calls the pattern listener.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + ids.size, MotionEvent.ACTION_UP, last[0], last[1], 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertStaysLocked(lockView: View, message: Int) {
        // Still locked means the same single overlay is still up, not a replacement.
        assertEquals(listOf(lockView), overlays())
        // The latest toast must carry the expected message.
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
    }

    // From the launcher to Home with every permission the lock turns on, the service starts and
    // the turn-on counter goes up once.
    @Test
    fun launcherToHomeTurnsLockOnAndStartsService() {
        // Permissions are granted before launching, so Home finds everything in place.
        val listener = grantAll()
        val before = turnOnCount()
        // Starts through the launcher intent; next then waits until the app reaches Home.
        AppRun.launch()
        val home = AppRun.next<Home2Activity>()
        assertTrue(home.findViewById<SwitchCompat>(R.id.btnSwitchEnable).isChecked)
        assertTrue(prefs.isTurnOnLockScreen)
        // peek leaves the intent queued, unlike nextStartedService.
        assertEquals(LockScreenServiceView::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        // Exactly one increment per first turn-on.
        assertEquals(before + 1, turnOnCount())
        assertTrue(prefs.isFirstTurnOn())
        // Notification access went to the lock service, the app's listener.
        assertEquals(LockScreenServiceView::class.java.name, listener.className)
    }

    // The screen going off puts the lock view over everything; the saved phrase, in any case,
    // opens it and the welcome back screen follows.
    @Test
    fun screenOffLocksAndSavedPhraseOpens() {
        // The stored phrase uses mixed case, so the spoken one below differs only in case.
        prefs.voicePassword = "Open Sesame"
        grantAll()
        AppRun.launch()
        AppRun.next<Home2Activity>()
        val lockView = runLockService(shadowOf(app).nextStartedService).single()
        speak(lockView, "open SESAME")
        // An unlock removes the overlay entirely.
        assertTrue(overlays().isEmpty())
        val welcome = shadowOf(app).nextStartedActivity
        assertEquals(WelcomeBackActivity::class.java.name, welcome.component!!.className)
        // The extra tells the welcome back screen it was opened from the lock.
        assertTrue(welcome.getBooleanExtra(Constants.IS_OPEN_LOCK, false))
    }

    // The welcome back screen closes by itself, from the lock (lock ad) and otherwise (app ad).
    @Test
    fun welcomeBackClosesByItself() {
        val fromLock = Intent(app, WelcomeBackActivity::class.java).putExtra(Constants.IS_OPEN_LOCK, true)
        // The screen is already finishing right after setup, whichever way it was opened.
        assertTrue(AppRun.start<WelcomeBackActivity>(fromLock).isFinishing)
        assertTrue(AppRun.start<WelcomeBackActivity>(Intent(app, WelcomeBackActivity::class.java)).isFinishing)
    }

    @Test
    fun withoutPermissionsHomeAsksAndKeepsLockOff() {
        val home = home()
        // Without permissions, Home asks for them in a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(home.findViewById<SwitchCompat>(R.id.btnSwitchEnable).isChecked)
        assertFalse(prefs.isTurnOnLockScreen)
        // No service is started while permissions are missing.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun turnOnCounterRisesOnlyOnceAndDefaultPasswordDialogShowsOnce() {
        grantAll()
        val before = turnOnCount()
        home()
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        assertNotNull(first.findViewById<View>(R.id.txtDefaultPin))
        home()
        // A second visit to Home shows no new dialog, so the latest dialog is still the first one.
        assertEquals(first, ShadowDialog.getLatestDialog())
        // The counter rose once across both visits.
        assertEquals(before + 1, turnOnCount())
    }

    @Test
    fun wrongPhraseOrRecognitionErrorKeepsLock() {
        val lockView = grantedLockedScreen()
        // An unknown phrase keeps the lock and shows the incorrect message.
        speak(lockView, "Goodbye")
        assertStaysLocked(lockView, R.string.txt_incorrect)
        // A recognition error keeps the lock with a different message.
        speak(lockView, null)
        assertStaysLocked(lockView, R.string.txt_did_understand)
    }

    @Test
    fun stoppingRemovesLockAndReceiverAndLockOffShowsNothing() {
        grantedLockedScreen()
        // Destroying the service removes its overlay. The screen-off below then shows that its
        // receiver is gone too.
        service!!.destroy()
        service = null
        assertTrue(overlays().isEmpty())
        screenOff()
        assertTrue(overlays().isEmpty())
        prefs.setIsTurnOnLockScreen(false)
        // With the lock switched off, a freshly started service adds no overlay even after
        // screen-off.
        assertTrue(runLockService().isEmpty())
    }

    @Test
    fun pinBackupOpensOnStoredPinOnly() {
        prefs.pinLock = "2580"
        val lockView = grantedLockedScreen()
        // The pin screen replaces the voice screen, so single finds just the keypad overlay.
        click(lockView, R.id.btnPinLock)
        val pinView = overlays().single()
        typePin(pinView, "1234")
        assertStaysLocked(pinView, R.string.txt_incorrect)
        typePin(pinView, "2580")
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun currentTimeSecurityTypeOpensOnTimeHHmm() {
        prefs.setIsTypePin(false)
        click(grantedLockedScreen(), R.id.btnPinLock)
        // The expected PIN is the current time as four digits; for example, 09:05 gives "0905".
        typePin(overlays().single(), SimpleDateFormat("HHmm", Locale.US).format(Date()))
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun patternBackupOnlyWhenSetAndOpensOnStoredPattern() {
        // Before any pattern is stored, the pattern button is hidden.
        assertEquals(View.GONE, grantedLockedScreen().findViewById<View>(R.id.btnPatternLock).visibility)
        // "0125" stands for cells 0, 1, 2 and 5 in drawing order.
        prefs.setPattern("0125")
        // A fresh service reads the new setting and shows the button.
        val lockView = runLockService().single()
        assertEquals(View.VISIBLE, lockView.findViewById<View>(R.id.btnPatternLock).visibility)
        click(lockView, R.id.btnPatternLock)
        val patternView = overlays().single()
        // Differs from the stored pattern only in its last cell.
        drawPattern(patternView, 0, 1, 2, 4)
        assertStaysLocked(patternView, R.string.txt_incorrect)
        drawPattern(patternView, 0, 1, 2, 5)
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun forgotPasswordOpensOnRecoveryAnswer() {
        prefs.setRecoveryPasscode("Rex")
        val lockView = grantedLockedScreen()
        click(lockView, R.id.txtForgotPassword)
        val forgotView = overlays().single()
        // A wrong answer first, so the message and the still-shown overlay can be checked.
        forgotView.findViewById<EditText>(R.id.edtRecoveryAnswer).setText("Max")
        click(forgotView, R.id.tvCheckAnswer)
        assertStaysLocked(forgotView, R.string.txt_wrong_answer)
        forgotView.findViewById<EditText>(R.id.edtRecoveryAnswer).setText("Rex")
        click(forgotView, R.id.tvCheckAnswer)
        // The right answer opens the lock and removes the overlay.
        assertTrue(overlays().isEmpty())
    }
}
