/*
 * Drives the password and security screens under Robolectric, mostly starting from Home and
 * walking through its menus, and checks each change against what SharePrefDB reads back. The
 * helpers turn taps into screens. tap clicks a view and insists that exactly the expected activity
 * was started, keys presses PIN digits on the keypad list, and speak feeds one recogniser result.
 * draw swipes one stroke across the pattern grid, and answerRecovery fills the recovery form.
 * Several tests first set the content-undo-lock flag, because without it the voice and PIN lock
 * screens open RecoveryPasscodeActivity for a result before anything else. Values such as the old
 * PIN 1234 and the voice password Hello are accepted without being set in the test.
 */
package com.cyrivia.voicescreenlock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.voicescreenlock.activity.SecurityTypeActivity
import com.cyrivia.voicescreenlock.activity.backuppassword.BackupPasswordActivity
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.lockstatus.recovery.RecoveryPasscodeActivity
import com.cyrivia.voicescreenlock.activity.patternlockboarding.PatternLockBoardingActivity
import com.cyrivia.voicescreenlock.activity.pinlock.PinLockActivity
import com.cyrivia.voicescreenlock.activity.pinlockonboarding.PinLockOnboardingActivity
import com.cyrivia.voicescreenlock.activity.voicelock.RecordVoicePasswordActivity
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.widget.PatternLockView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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

/**
 * Change voice password, backup menu, change PIN, pattern, PinLockActivity, recovery passcode
 * and security type, each reached from Home. Values are read back through the SharePrefDB getters the lock service uses.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PasswordsTest {
    /**
     * Read through a getter, so every use asks AppRun for the current application instead of
     * holding one captured when the test instance was built.
     */
    private val app get() = AppRun.app
    /**
     * Builds a new SharePrefDB on every access; assertions read through it after the screens have
     * done their writing.
     */
    private val prefs get() = SharePrefDB(app)

    private fun str(id: Int) = app.getString(id)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Gives only the latest toast's text, so a second toast with the same text cannot be told from
     * the first; the tests that need to see a new toast count toasts instead.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Home with overlay, notification access and microphone granted as the platform grants them. */
    private fun home(): Home2Activity {
        // All three grants are made before Home is started, so the screen sees them from its first
        // lifecycle step.
        ShadowSettings.setCanDrawOverlays(true)
        AppRun.grantNotificationAccess()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return AppRun.start(Intent(app, Home2Activity::class.java))
    }

    /** Taps [view] and runs the activity that tap starts, which must be a [T]. */
    private inline fun <reified T : Activity> tap(view: View): T {
        view.performClick()
        val next: Activity = AppRun.next()
        // Compares exact classes, so a subclass of T, or any other screen, fails here before the
        // cast.
        assertEquals(T::class.java, next.javaClass)
        return next as T
    }

    /**
     * If the id is not in that screen's layout, findViewById gives null and the non-null parameter
     * of tap fails at once.
     */
    private inline fun <reified T : Activity> tap(from: Activity, id: Int): T = tap(from.findViewById<View>(id))

    /**
     * Each call starts a new Home and opens its backup-password menu, so tests that use it begin
     * one screen deeper.
     */
    private fun backup(): BackupPasswordActivity = tap(home(), R.id.lnBackupPassword)

    /** Presses the digits of [pin] on the keypad; 1 to 9 are the first nine keys, 0 the eleventh. */
    private fun keys(a: Activity, pin: String) = pin.forEach { key(a, if (it == '0') 10 else it - '1') }

    /**
     * Idles the main looper first, so pending layout and posted work have run and the keypad's
     * view holders exist; the !! throws if the position is not laid out. Position 9 is Clear and
     * 11 is Next in the tests below. For example, keys for "1204" press positions 0, 1, 10 and 3.
     */
    private fun key(a: Activity, position: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<RecyclerView>(R.id.rvNumberLocks).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Taps the mic and delivers [phrase] as the recogniser's result. */
    private fun speak(a: Activity, phrase: String) {
        // Each click makes a new recogniser, which getLatestSpeechRecognizer then returns. The
        // bundle holds a one-item list, so only the given phrase is offered as recognised.
        a.findViewById<View>(R.id.imgVoiceBackupPassword).performClick()
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        // Idles so that anything the result handling posted to the main thread, such as toasts,
        // dialogs and prompt changes, has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Gives the pattern view a size, then draws through [cells] (0..8, row by row) with one finger. */
    private fun draw(a: Activity, vararg cells: Int) {
        val view = a.findViewById<PatternLockView>(R.id.patternLockView)
        // Fixes the view at 300 by 300 pixels, so each of the three rows and columns spans 100
        // pixels, which the event coordinates below assume.
        val spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, 300, 300)
        // Aims at a cell's centre. For example, cell 5 gives x = (2 + 0.5) * 100 = 250 and y = (1
        // + 0.5) * 100 = 150.
        fun event(action: Int, cell: Int) =
            MotionEvent.obtain(0, 0, action, (cell % 3 + 0.5f) * 100, (cell / 3 + 0.5f) * 100, 0)
        // One down, a move for each further cell and an up on the last cell form a single stroke;
        // an empty cells list would throw at first().
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, cells.first()))
        cells.drop(1).forEach { view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, it)) }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, cells.last()))
    }

    private fun answerRecovery(rec: RecoveryPasscodeActivity, answer: String) {
        // Picks position 1 of the question spinner. The answer is set exactly as given, so a blank
        // answer reaches the screen's own check.
        rec.findViewById<Spinner>(R.id.spinnerRecoveryPasscode).setSelection(1)
        rec.findViewById<EditText>(R.id.edtRecoveryAnswer).setText(answer)
        rec.findViewById<View>(R.id.btnSaveRecovery).performClick()
    }

    @Test
    fun changeVoicePasswordFromHome() {
        // Marks the recovery answer as saved, so the voice screen goes straight to the
        // old-password step instead of opening RecoveryPasscodeActivity first.
        prefs.setIsSetContentUndoLock(true)
        val voice: RecordVoicePasswordActivity = tap(home(), R.id.tvChangeVoicePass)
        // The first phrase is checked against the stored voice password; "hello" passes even
        // though wrongOldVoicePhraseIsRefused reads the stored one back as "Hello".
        speak(voice, "hello")
        assertEquals(str(R.string.txt_the_pass_old_default_is_correct), toast())
        assertEquals(str(R.string.txt_tap_on_mic_to_record_new_voice_password), text(voice, R.id.tvVoiceRecordOldNew))
        // Once the old phrase is accepted, the next phrase becomes the new candidate. It is shown
        // in a dialog and saved only when that dialog's set button is pressed.
        speak(voice, "Open sesame")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Open sesame", dialog.findViewById<TextView>(R.id.txtDefaultVoicePassDialog).text.toString())
        dialog.findViewById<View>(R.id.btnSetPin).performClick()
        assertEquals("Open sesame", prefs.voicePassword)
        assertTrue(voice.isFinishing)
    }

    @Test
    fun backupMenuOpensPinPatternAndRecovery() {
        // The same menu instance is tapped three times, and each tap must start exactly its
        // screen; lnChangeSecurityType leads to RecoveryPasscodeActivity.
        val menu = backup()
        tap<PinLockOnboardingActivity>(menu, R.id.lnPinLock)
        tap<PatternLockBoardingActivity>(menu, R.id.lnPatternLock)
        tap<RecoveryPasscodeActivity>(menu, R.id.lnChangeSecurityType)
    }

    @Test
    fun changePinFromHome() {
        val pin: PinLockOnboardingActivity = tap(backup(), R.id.lnPinLock)
        assertEquals(str(R.string.txt_enter_old_pin), text(pin, R.id.txtStatePinLock))
        // No PIN was set in this test, yet 1234 passes the old-PIN step. The prompt then moves
        // from old, to new, to confirm.
        keys(pin, "1234")
        assertEquals(str(R.string.txt_please_create_a_new_pin), text(pin, R.id.txtStatePinLock))
        keys(pin, "5678")
        assertEquals(str(R.string.txt_confirm_new_pin), text(pin, R.id.txtStatePinLock))
        keys(pin, "5678")
        assertEquals(str(R.string.txt_password_saved), toast())
        assertEquals("5678", prefs.pinLock)
        assertTrue(prefs.isSetPinLock)
        assertTrue(pin.isFinishing)
        // After saving, the next started screen is taken as Home.
        AppRun.next<Home2Activity>()
    }

    @Test
    fun setPatternFromHome() {
        val pattern: PatternLockBoardingActivity = tap(backup(), R.id.lnPatternLock)
        assertEquals(str(R.string.txt_please_create_new_pattern), text(pattern, R.id.txtStatePatternLock))
        // Draws the top row and then down to the middle right. It is saved below as the cell
        // indices in drawing order, 0125.
        draw(pattern, 0, 1, 2, 5)
        assertEquals(str(R.string.txt_please_confirm_new_pattern), text(pattern, R.id.txtStatePatternLock))
        draw(pattern, 0, 1, 2, 5)
        assertEquals(str(R.string.txt_pattern_saved), toast())
        assertEquals("0125", prefs.pattern)
        assertTrue(prefs.isPattern)
        assertTrue(pattern.isFinishing)
    }

    @Test
    fun changeVoiceAsksRecoveryFirstThenItsDialogOpensPinLock() {
        // With no recovery flag set, opening the voice screen at once starts
        // RecoveryPasscodeActivity, which AppRun.next picks up next.
        val voice: RecordVoicePasswordActivity = tap(home(), R.id.tvChangeVoicePass)
        // Records the latest dialog before the recovery step, so the check below proves that a
        // different dialog appeared after the answer was saved.
        val shownBefore = ShadowDialog.getLatestDialog()
        val rec: RecoveryPasscodeActivity = AppRun.next()
        answerRecovery(rec, "Rex")
        // Robolectric does not carry results between activities on its own, so the recovery
        // screen's result code and data are handed to the voice screen by hand.
        shadowOf(voice).receiveResult(rec.intent, shadowOf(rec).resultCode, shadowOf(rec).resultIntent)
        assertTrue(prefs.isTurnOnLockScreen)
        // The default-password dialog shows only once the recovery answer is saved.
        val defaults = ShadowDialog.getLatestDialog()
        assertNotSame(shownBefore, defaults)
        assertTrue(defaults.isShowing)
        // Here the dialog's set button opens PinLockActivity instead of saving a voice password,
        // and the voice screen closes.
        val pin: PinLockActivity = tap(defaults.findViewById<View>(R.id.btnSetPin))
        assertTrue(voice.isFinishing)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // No PIN exists yet, so PinLockActivity starts at creating one, with no old-PIN step.
        assertEquals(str(R.string.txt_please_create_a_new_pin), text(pin, R.id.txtStatePinLock))
        keys(pin, "4321")
        assertEquals(str(R.string.txt_confirm_new_pin), text(pin, R.id.txtStatePinLock))
        keys(pin, "4321")
        assertEquals("4321", prefs.pinLock)
        assertTrue(prefs.isSetPinLock)
        // The lock screen reports RESULT_OK once the PIN matches its confirmation.
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)
        assertTrue(pin.isFinishing)
    }

    @Test
    fun recoveryAnswerFromHome() {
        val rec: RecoveryPasscodeActivity = tap(backup(), R.id.lnChangeSecurityType)
        answerRecovery(rec, "Rex")
        assertEquals("Rex", prefs.getRecoveryPasscode())
        // Saving the answer also sets the flag that other tests set by hand to skip the recovery
        // step.
        assertTrue(prefs.isSetContentUndoLock)
        assertEquals(Activity.RESULT_OK, shadowOf(rec).resultCode)
        assertTrue(rec.isFinishing)
    }

    @Test
    fun currentTimeSecurityTypeFromHome() {
        val type: SecurityTypeActivity = tap(home(), R.id.lnSecurityType)
        // Choosing an option only selects it. Apply then stores isTypePin as false and shows the
        // current-time explanation, and that dialog's OK closes the screen.
        type.findViewById<View>(R.id.lnSecurityCurrentTime).performClick()
        type.findViewById<View>(R.id.tvApplySecurityType).performClick()
        assertFalse(prefs.isTypePin)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(str(R.string.txt_if_your_current_time_is),
            dialog.findViewById<TextView>(R.id.tvDescriptionCurrentTime).text.toString())
        dialog.findViewById<View>(R.id.btnOkCurrentTime).performClick()
        assertTrue(type.isFinishing)
    }

    @Test
    fun wrongOldVoicePhraseIsRefused() {
        prefs.setIsSetContentUndoLock(true)
        val voice: RecordVoicePasswordActivity = tap(home(), R.id.tvChangeVoicePass)
        // The prompt before any speech; it is compared after the refusal to show that the screen
        // stayed on the old-password step.
        val prompt = text(voice, R.id.tvVoiceRecordOldNew)
        speak(voice, "Goodbye")
        assertEquals(str(R.string.txt_the_pass_old_is_not_correct), toast())
        assertEquals(prompt, text(voice, R.id.tvVoiceRecordOldNew))
        // The next phrase is still checked as the old one, never taken as the new one.
        speak(voice, "Open sesame")
        assertEquals(str(R.string.txt_the_pass_old_is_not_correct), toast())
        // Both refusals leave the stored voice password unchanged.
        assertEquals("Hello", prefs.voicePassword)
    }

    @Test
    fun changePinRefusesWrongCurrentPinAndMismatchAndResets() {
        val pin: PinLockOnboardingActivity = tap(backup(), R.id.lnPinLock)
        // "0000" presses position 10 four times. The wrong old PIN keeps the old-PIN prompt.
        keys(pin, "0000")
        assertEquals(str(R.string.txt_incorrect), toast())
        assertEquals(str(R.string.txt_enter_old_pin), text(pin, R.id.txtStatePinLock))
        // 1234 passes the old-PIN step, 1111 becomes the new PIN, and 2222 then fails its
        // confirmation.
        keys(pin, "1234")
        keys(pin, "1111")
        keys(pin, "2222")
        assertEquals(str(R.string.txt_incorrect), toast())
        // A mismatch stays on the confirm step instead of starting over, and nothing is saved.
        assertEquals(str(R.string.txt_confirm_new_pin), text(pin, R.id.txtStatePinLock))
        assertFalse(prefs.isSetPinLock)
        // Reset goes back to creating a new PIN without asking for the old one again.
        pin.findViewById<View>(R.id.tvReset).performClick()
        assertEquals(str(R.string.txt_please_create_a_new_pin), text(pin, R.id.txtStatePinLock))
        keys(pin, "3333")
        keys(pin, "3333")
        assertEquals("3333", prefs.pinLock)
    }

    @Test
    fun pinSetOnPinLockIsTheCurrentPinOfChangePin() {
        prefs.setIsSetContentUndoLock(true)
        // With the recovery flag set, the lock screen asks no recovery, as the null check shows.
        // With no PIN stored, it creates one from two equal entries.
        val lock: PinLockActivity = AppRun.start(Intent(app, PinLockActivity::class.java))
        assertEquals(null, shadowOf(lock).nextStartedActivityForResult)
        keys(lock, "2468")
        keys(lock, "2468")
        val pin: PinLockOnboardingActivity = tap(backup(), R.id.lnPinLock)
        // The PIN just made is now the old PIN, so 1234, accepted when no PIN was set, is refused.
        keys(pin, "1234")
        assertEquals(str(R.string.txt_incorrect), toast())
        assertEquals("2468", prefs.pinLock)
        keys(pin, "2468")
        assertEquals(str(R.string.txt_please_create_a_new_pin), text(pin, R.id.txtStatePinLock))
    }

    @Test
    fun pinLockChecksOldPinShortEntryClearAndConfirm() {
        prefs.setIsSetContentUndoLock(true)
        // A stored PIN makes PinLockActivity begin with the old-PIN step.
        prefs.isSetPinLock = true
        prefs.pinLock = "1357"
        val lock: PinLockActivity = AppRun.start(Intent(app, PinLockActivity::class.java))
        keys(lock, "9999")
        assertEquals(str(R.string.txt_incorrect), toast())
        assertEquals(str(R.string.txt_enter_old_pin), text(lock, R.id.txtStatePinLock))
        keys(lock, "14")
        // Next with too few digits shows a toast whose text is not checked, so the toast count is
        // compared instead.
        val shown = ShadowToast.shownToastCount()
        key(lock, 11) // Next with two digits
        assertEquals(shown + 1, ShadowToast.shownToastCount())
        key(lock, 9) // Clear drops the 4
        // The entry was cut back to 1, so these presses make 1357, the stored PIN.
        keys(lock, "357")
        assertEquals(str(R.string.txt_please_create_a_new_pin), text(lock, R.id.txtStatePinLock))
        // New PIN 2222 with a differing confirmation 3333; the stored PIN is kept and the screen
        // stays open.
        keys(lock, "2222")
        keys(lock, "3333")
        assertEquals(str(R.string.txt_incorrect), toast())
        assertEquals("1357", prefs.pinLock)
        assertFalse(lock.isFinishing)
    }

    @Test
    fun eachMicTapReleasesTheLastRecognizerAndLeavingReleasesItsOwn() {
        prefs.setIsSetContentUndoLock(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Built directly with Robolectric so the test holds the controller and can drive the later
        // lifecycle steps itself; setup runs create, start and resume.
        val controller = Robolectric.buildActivity(RecordVoicePasswordActivity::class.java).setup()
        speak(controller.get(), "hello")
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        speak(controller.get(), "Open sesame")
        // By the second mic tap the first recogniser is destroyed, while the new one stays live
        // until the screen itself is destroyed.
        assertTrue(shadowOf(first).isDestroyed)
        val second = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertFalse(shadowOf(second).isDestroyed)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(second).isDestroyed)
    }

    @Test
    fun cancelledRecoveryClosesPinLockAndChangeVoice() {
        // No recovery flag is set, so both screens open RecoveryPasscodeActivity for a result as
        // they start.
        val lock: PinLockActivity = AppRun.start(Intent(app, PinLockActivity::class.java))
        val voice = AppRun.start<RecordVoicePasswordActivity>(Intent(app, RecordVoicePasswordActivity::class.java))
        for (screen in listOf(lock, voice)) {
            val ask = shadowOf(screen).nextStartedActivityForResult
            assertEquals(RecoveryPasscodeActivity::class.java.name, ask.intent.component!!.className)
            // A cancelled recovery with no data closes the screen that asked for it.
            shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
            assertTrue(screen.isFinishing)
        }
        // The lock screen stays off, because no recovery answer was ever given.
        assertFalse(prefs.isTurnOnLockScreen)
    }

    @Test
    fun patternShorterThanFourOrUnconfirmedIsRefused() {
        val pattern: PatternLockBoardingActivity = tap(backup(), R.id.lnPatternLock)
        // Three cells are fewer than the four required, so the toast shows and the prompt stays on
        // creating.
        draw(pattern, 0, 1, 2)
        assertEquals(str(R.string.txt_please_connect_more_than_4_points), toast())
        assertEquals(str(R.string.txt_please_create_new_pattern), text(pattern, R.id.txtStatePatternLock))
        draw(pattern, 0, 1, 2, 5)
        // This stroke differs from the first, so confirmation fails and the stored pattern stays
        // the empty string.
        draw(pattern, 0, 4, 8, 7)
        assertEquals(str(R.string.txt_incorrect), toast())
        assertEquals("", prefs.pattern)
        // Reset returns the screen to creating a new pattern.
        pattern.findViewById<View>(R.id.tvResetPattern).performClick()
        assertEquals(str(R.string.txt_please_create_new_pattern), text(pattern, R.id.txtStatePatternLock))
    }

    @Test
    fun patternChangeAsksForTheOldOneFirst() {
        prefs.setPattern("0125")
        // With a pattern stored and the flag that one was set, the screen opens on the old-pattern
        // step.
        prefs.setValueBoolean(Constants.IS_HAS_SET_PATTERN_PASSWORD, true)
        val pattern: PatternLockBoardingActivity = tap(backup(), R.id.lnPatternLock)
        assertEquals(str(R.string.txt_enter_old_pattern), text(pattern, R.id.txtStatePatternLock))
        // A wrong old pattern leaves the prompt unchanged. The stored 0125 then passes, and 2467
        // drawn twice replaces it.
        draw(pattern, 6, 7, 8, 5)
        assertEquals(str(R.string.txt_enter_old_pattern), text(pattern, R.id.txtStatePatternLock))
        draw(pattern, 0, 1, 2, 5)
        assertEquals(str(R.string.txt_please_create_new_pattern), text(pattern, R.id.txtStatePatternLock))
        draw(pattern, 2, 4, 6, 7)
        draw(pattern, 2, 4, 6, 7)
        assertEquals("2467", prefs.pattern)
    }

    @Test
    fun emptyRecoveryAnswerIsRefused() {
        val rec: RecoveryPasscodeActivity = tap(backup(), R.id.lnChangeSecurityType)
        // Two spaces count as no answer, so nothing is saved, the flag stays off and the screen
        // stays open.
        answerRecovery(rec, "  ")
        assertEquals(str(R.string.txt_please_enter_question_answer), toast())
        assertEquals("", prefs.getRecoveryPasscode())
        assertFalse(prefs.isSetContentUndoLock)
        assertFalse(rec.isFinishing)
    }

    @Test
    fun securityTypeIsSavedOnlyOnApply() {
        // One Home instance is reused, so both visits start from the same screen.
        val home = home()
        val type: SecurityTypeActivity = tap(home, R.id.lnSecurityType)
        type.findViewById<View>(R.id.lnSecurityCurrentTime).performClick()
        // Leaving with Back after a choice saves nothing, so isTypePin keeps its default of true.
        type.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(prefs.isTypePin)
        // Stored as false by hand, so that the true read below can only come from Apply.
        prefs.setIsTypePin(false)
        val again: SecurityTypeActivity = tap(home, R.id.lnSecurityType)
        again.findViewById<View>(R.id.lnSecurityPinLock).performClick()
        again.findViewById<View>(R.id.tvApplySecurityType).performClick()
        assertTrue(prefs.isTypePin)
        assertTrue(again.isFinishing)
    }
}
