/*
 * Turns a fired reminder alarm into a notification: it reads the switch from the private
 * "qk_shell" preferences, builds the notification on MainActivity's reminder channel from the
 * intent's title and body extras, and posts it under the intent's id.
 */
package online.lanbenia.qamarkhoone

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** When an alarm of MainActivity.scheduleNotification fires, posts its reminder under its id. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The in-app switch is read again here: switched off after scheduling, nothing is posted.
        val prefs = context.getSharedPreferences("qk_shell", Context.MODE_PRIVATE)
        // A switch that was never written reads as true, so reminders post by default.
        if (!prefs.getBoolean(MainActivity.PREF_NOTIFY, true)) return
        val notif = NotificationCompat.Builder(context, MainActivity.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("body"))
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same id replaces an earlier notification, and an intent without the id extra posts
        // under 0.
        nm.notify(intent.getIntExtra("id", 0), notif)
    }
}
