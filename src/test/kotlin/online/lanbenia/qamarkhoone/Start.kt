/*
 * Launches the activity with setup, which runs it through create, start and resume, then uses the
 * stub messenger to send one call as Dart would. MainActivityTest reuses launch and CHANNEL, so
 * both reach the activity the same way.
 */
package online.lanbenia.qamarkhoone

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The start: launches MainActivity in Robolectric as the launcher does (or through the login link that -Dlink
 * gives), then plays the Dart side: it sends the call -Dcall with the arguments -Dargs (a JSON object or a
 * plain value), prints the reply and every event that the activity sends to Dart. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        // An empty -Dlink counts as no link, so the launcher intent is used.
        val activity = launch(System.getProperty("link")?.ifEmpty { null }).get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dartListener = { _, call -> println("event ${call.method}: ${call.arguments}") }
        val reply = messenger.send(CHANNEL, System.getProperty("call").orEmpty(), parse(System.getProperty("args")))
        // Idling before printing lets posted work run, so its events print before the reply.
        shadowOf(Looper.getMainLooper()).idle()
        println("reply: $reply")
    }

    private fun parse(text: String?): Any? = when {
        text == null -> null
        // Only top-level keys become map entries; nested objects stay as JSONObject or JSONArray
        // values.
        text.startsWith("{") -> JSONObject(text).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
        else -> text.toBooleanStrictOrNull() ?: text.toIntOrNull() ?: text.toLongOrNull() ?: text
    }

    companion object {
        const val CHANNEL = "online.lanbenia.qamarkhoone/shell"

        /** Launches MainActivity as the launcher does, or as the system does for a login link. */
        fun launch(link: String?): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            // Needs a launcher activity in the manifest; otherwise the !! throws.
            val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }
    }
}
