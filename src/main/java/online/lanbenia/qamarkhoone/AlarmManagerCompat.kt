/*
 * Rebuilds the PendingIntent of a reminder alarm from its id alone and hands it to
 * AlarmManager.cancel; Intent matching ignores extras, so the title and body need not be known.
 */
package online.lanbenia.qamarkhoone

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Removes the reminder alarms that MainActivity.scheduleNotification sets. */
object AlarmManagerCompat {

    /** Cancels the alarm of that id: the same PendingIntent (ReminderReceiver, request code id, same flags). */
    fun cancel(context: Context, id: Int) {
        val intent = Intent(context, ReminderReceiver::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // With no matching alarm queued, this removes nothing and reports no error.
        am.cancel(PendingIntent.getBroadcast(context, id, intent, flags))
    }
}
