/*
 * Drives the app under Robolectric the way the system would. launch and next turn intents into
 * running activities through start, which resolves activity aliases from the manifest. waitFor
 * advances the main looper and real time together, so both posted and delayed work get to run.
 * grantNotificationAccess writes the secure setting the system reads for listeners. texts collects
 * visible text for assertions.
 */
package com.cyrivia.voicescreenlock

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app's screens under Robolectric as the platform would: launcher intent, started activities, looper. */
object AppRun {
    /**
     * Read on every access, so each test sees its own application instance.
     */
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** Lets the main looper and background work run until [done] holds, or fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        // The timeout is measured in wall-clock time, not in looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idles first so work already posted runs before done is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // check throws IllegalStateException with "timed out" once the deadline has passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives background threads real time to progress. idleFor then moves the
            // looper clock 200 ms, so delayed messages become due.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        }
    }

    /** Creates, starts and resumes the activity that [intent] names (an activity-alias runs its target). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        // The intent must name a component; an implicit intent fails here.
        val info = app.packageManager.getActivityInfo(intent.component!!, 0)
        // targetActivity is set only for an activity-alias; otherwise the entry's own class is
        // used.
        val cls = Class.forName(info.targetActivity ?: info.name) as Class<T>
        // setup takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The launcher's intent for this app, resolved from the manifest. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Waits for the next activity the app starts and runs it. */
    fun <T : Activity> next(timeoutMs: Long = 10000): T {
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the queue, so each call consumes one started
        // activity.
        waitFor(timeoutMs) { intent = shadowOf(app).nextStartedActivity; intent != null }
        return start(intent!!)
    }

    /** Grants notification access as the settings screen does, to the app's listener that the package manager finds. */
    fun grantNotificationAccess(): ComponentName {
        // Keeps only services protected by the bind permission, which the platform requires of
        // notification listeners.
        val listeners = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0)
            .map { it.serviceInfo }.filter { it.permission == Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE }
        // single throws unless exactly one such listener is declared.
        val component = ComponentName(listeners.single().packageName, listeners.single().name)
        // The setting holds the flattened component. Writing it this way enables this listener
        // only, replacing any others.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", component.flattenToString())
        return component
    }

    /** The texts of every visible TextView under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees contribute
        // nothing.
        !view.isShown -> emptyList()
        // Blank texts are dropped, so empty labels do not count.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
