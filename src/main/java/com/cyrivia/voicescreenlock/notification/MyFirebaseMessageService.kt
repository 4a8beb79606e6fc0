/*
 * Turns incoming Firebase messages that carry a notification payload into a system notification
 * with a custom layout, which opens SplashActivity when tapped. onMessageReceived reads the title
 * and body, generateNotification builds the tap intent and the notification, and getRemoteView
 * fills the custom layout. On Android O and later, the channel is created before posting. Every
 * notification is posted with id 0, so each new message replaces the one already shown.
 */
package com.cyrivia.voicescreenlock.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.splash.SplashActivity

class MyFirebaseMessageService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        try {
            // Data-only messages have no notification part, so they are ignored here.
            if (message.notification != null) {
                // A missing title or body is shown empty.
                generateNotification(
                    message.notification!!.title.orEmpty(),
                    message.notification!!.body.orEmpty()
                )
            }
        } catch (e: Exception) {
            // Any failure while building or posting is only logged, and that message is dropped.
            e.printStackTrace()
        }
    }

    /**
     * The package string and view ids must match the app package and the notification layout, or
     * the remote view cannot be inflated.
     */
    private fun getRemoteView(title: String, message: String): RemoteViews {
        val remoteViews =
            RemoteViews("com.cyrivia.voicescreenlock", R.layout.notification)
        remoteViews.setTextViewText(R.id.title, title)
        remoteViews.setTextViewText(R.id.message, message)
        remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_splash)
        return remoteViews
    }

    private fun generateNotification(title: String, message: String) {
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 is fixed, so every notification shares one PendingIntent, and the newest
        // intent extras win.
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        // The channel id must equal the one created below; otherwise, on O and later, the
        // notification is not shown.
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(applicationContext, "notification_channel")
                .setSmallIcon(R.drawable.icon_splash)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000))
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
        builder.setContent(getRemoteView(title, message))
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so later
            // edits to this value do not reach existing installs.
            val notificationChannel = NotificationChannel(
                "notification_channel",
                "com.cyrivia.voicescreenlock",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }
        notificationManager.notify(0, builder.build())
    }
}
