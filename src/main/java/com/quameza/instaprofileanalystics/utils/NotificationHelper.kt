/*
 * Builds and posts one auto-cancelling notification whose tap opens MainActivity. On Android O and
 * later it first creates the channel the notification needs.
 */
package com.quameza.instaprofileanalystics.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.view.activities.MainActivity

/**
 * Posts a notification that opens MainActivity when tapped.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "account_changes"

    fun show(context: Context, title: String, text: String) {
        val manager = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called on every show; recreating a channel that already exists with the same id only
            // updates its name.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val openApp = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // The id comes from the title, so a new notification with the same title replaces the
        // previous one, while different titles stack.
        manager.notify(title.hashCode(), notification)
    }
}
