/*
 * Drives MainActivity through its method channel as the Dart side would, then checks each answer
 * against Robolectric's shadows of alarms, notifications, permissions, started activities, window
 * flags, vibrator, clipboard and network. setUp's launch gives every test a fresh activity, and
 * the calls it sends towards Dart are collected in events, so a test can assert on exactly what
 * was sent. call sends one method and then drains the main looper, so work the handler posted has
 * run before the reply or a shadow is read. After each test the FileProvider root cache is
 * emptied.
 */
package online.lanbenia.qamarkhoone

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the calls the activity invokes on Dart, in order; tests using single() rely on nothing
     * else having been sent.
     */
    private val events = mutableListOf<MethodCall>()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through controller on each use, so it follows the new activity after a second launch.
     */
    private val activity get() = controller.get()
    /**
     * Both getters look up the shadow on each use, so they read the current alarm and notification
     * state.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Launches MainActivity as the system does, with the Dart side listening once it is up. */
    private fun launch(link: String? = null) {
        controller = Start.launch(link)
        // The listener is set only after setup, so a call the activity sends to Dart during its
        // launch is dropped and never reaches events.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.dartListener = { _, call -> events += call }
    }

    /**
     * The handler answers synchronously into the Reply; idling afterwards runs what it posted to
     * the main looper, such as a delivered broadcast.
     */
    private fun call(method: String, args: Any? = null): Reply =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(Start.CHANNEL, method, args)
            .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Granted on the application shadow; tests that schedule or post call this first.
     */
    private fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * A minute ahead, so the time is still in the future when scheduleNotification compares it
     * with now.
     */
    private fun later() = System.currentTimeMillis() + 60_000

    @Before
    fun setUp() = launch()

    @After
    fun clearFileProviderRoots() {
        // FileProvider caches its roots per authority, while each test has a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @Test
    fun ensureNotificationChannelCreatesReminderChannel() {
        assertEquals(true, call("ensureNotificationChannel").value)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(MainActivity.CHANNEL_ID))
    }

    @Test
    fun scheduledReminderIsPostedWhenItsAlarmFires() {
        grantNotifications()
        val at = later()
        // A true answer means the alarm was queued; single() below also asserts it is the only
        // one.
        assertEquals(true, call("scheduleNotification", mapOf("id" to 7, "atMillis" to at, "title" to "T", "body" to "B")).value)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertEquals(at, alarm.triggerAtMs)
        // fireAlarm sends the alarm's broadcast; the idle lets ReminderReceiver run, and it posts
        // under the id 7 given when scheduling.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = notifications.getNotification(7)
        assertEquals(MainActivity.CHANNEL_ID, posted.channelId)
        assertEquals("T", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("B", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun reminderRules() {
        grantNotifications()
        // A past time queues nothing; the same id replaces the earlier alarm.
        call("scheduleNotification", mapOf("id" to 1, "atMillis" to System.currentTimeMillis() - 1000))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        call("scheduleNotification", mapOf("id" to 1, "atMillis" to later()))
        // The same id 1 gives the same PendingIntent, so AlarmManager replaces the first alarm and
        // single() finds only the later one.
        call("scheduleNotification", mapOf("id" to 1, "atMillis" to later() + 5000))
        val alarm = alarms.scheduledAlarms.single()
        // Switched off after scheduling, the firing alarm posts nothing.
        call("setNotificationsEnabled", false)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun cancelNotificationRemovesItsAlarm() {
        grantNotifications()
        val at = later()
        call("scheduleNotification", mapOf("id" to 4, "atMillis" to at))
        call("scheduleNotification", mapOf("id" to 5, "atMillis" to at + 1000))
        assertEquals(true, call("cancelNotification", 4).value)
        // Only the alarm of id 5, at at + 1000, remains after cancelling id 4.
        assertEquals(at + 1000, alarms.scheduledAlarms.single().triggerAtMs)
    }

    @Test
    fun requestNotificationsAsksAndReportsTheAnswer() {
        // true means the permission dialog was requested, since the permission is not yet granted.
        assertEquals(true, call("requestNotifications").value)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // Plays the system's answer back into the activity, which forwards it to Dart as an event.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("notificationPermission", events.single().method)
        assertEquals(mapOf("granted" to true), events.single().arguments)
    }

    @Test
    fun notificationPermissionRules() {
        // An empty answer counts as denied.
        activity.onRequestPermissionsResult(MainActivity.REQ_NOTIFY, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf())
        assertEquals(mapOf("granted" to false), events.single().arguments)
        // Already granted: not asked again.
        grantNotifications()
        // false means no dialog was asked for.
        assertEquals(false, call("requestNotifications").value)
    }

    @Test
    fun switchOffStopsRemindersAndUpdateNotice() {
        grantNotifications()
        call("setNotificationsEnabled", false)
        // With the switch off, scheduling queues nothing even though the permission is granted.
        call("scheduleNotification", mapOf("id" to 2, "atMillis" to later()))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(false, call("notifyUpdate", mapOf("version" to "2.0")).value)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun openNotificationSettingsOpensThisAppsPage() {
        call("openNotificationSettings")
        // nextStartedActivity takes the oldest started intent off the shadow's queue, so each one
        // is read once.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun keepScreenOnSetsAndClearsTheFlag() {
        val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        call("keepScreenOn", true)
        // Infix and binds tighter than !=, so this reads (flags and flag) != 0.
        assertTrue(activity.window.attributes.flags and flag != 0)
        call("keepScreenOn", false)
        assertTrue(activity.window.attributes.flags and flag == 0)
    }

    @Test
    fun deviceInfoAnswersTheBuild() {
        val info = call("deviceInfo").value as Map<*, *>
        // The run emulates API level 35, so the reply carries that value; the key set must match
        // exactly, with no extra keys.
        assertEquals(35, info["sdkInt"])
        assertEquals(setOf("model", "manufacturer", "device", "androidVersion", "sdkInt"), info.keys)
    }

    @Test
    fun verifyApkSignerAcceptsOnlyOurSigner() {
        val ours = Signature(byteArrayOf(1, 2, 3))
        val pm = shadowOf(app.packageManager)
        // The installed app and /ours.apk share the signer with bytes 1, 2, 3, while /stranger.apk
        // has a different one.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo(ours)
        pm.setPackageArchiveInfo("/ours.apk", PackageInfo().apply { signingInfo = signingInfo(ours) })
        pm.setPackageArchiveInfo("/stranger.apk", PackageInfo().apply { signingInfo = signingInfo(Signature(byteArrayOf(9))) })
        assertEquals(true, call("verifyApkSigner", "/ours.apk").value)
        assertEquals(false, call("verifyApkSigner", "/stranger.apk").value)
        // Without a path the answer is false, not an error.
        assertEquals(false, call("verifyApkSigner").value)
    }

    private fun signingInfo(signer: Signature) = SigningInfo().also {
        // SigningInfo has no public setter, so the signers are placed through its shadow.
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer))
    }

    @Test
    fun loginLinkHandsTheTokenToDartOnce() {
        // launch replaces controller and listener, so this activity starts from the link and
        // events belong to it.
        launch("qamarkhoone://login?t=tg_abcd1234")
        assertEquals("tg_abcd1234", call("pendingLoginToken").value)
        // The token is handed over once: a second read gives null.
        assertNull(call("pendingLoginToken").value)
        // A link that reaches the running activity goes to Dart at once as a loginLink event
        // instead of waiting to be read.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("qamarkhoone://login?t=tg_efgh5678")))
        assertEquals("loginLink", events.single().method)
        assertEquals(mapOf("token" to "tg_efgh5678"), events.single().arguments)
    }

    @Test
    fun badLoginLinksAreIgnored() {
        // A wrong scheme, a wrong host and a token shorter than the accepted form: none of them
        // raises an event or leaves a pending token.
        for (link in listOf("https://login?t=tg_abcd1234", "qamarkhoone://logout?t=tg_abcd1234", "qamarkhoone://login?t=tg_abc")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        assertTrue(events.isEmpty())
        assertNull(call("pendingLoginToken").value)
    }

    /**
     * Three bytes in the cache folder, which the FileProvider exposes under the path cache/.
     */
    private fun apk(): File = File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    /**
     * Lower-case hex, two digits per byte, the form that installApk compares against.
     */
    private fun sha256(file: File) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun installApkOpensTheInstallerAndReportsItsAnswer() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val file = apk()
        assertEquals(true, call("installApk", mapOf("path" to file.path, "expectedSha256" to sha256(file))).value)
        // Started for a result, so the installer's answer returns through onActivityResult and
        // becomes an event.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.action)
        assertEquals("content://${app.packageName}.fileprovider/cache/update.apk", started.intent.data.toString())
        assertTrue(started.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // In a new task the installer's answer would come back at once as cancelled.
        assertEquals(0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // RESULT_OK is reported to Dart as ok true.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // A second install, cancelled by the user, is reported as not ok.
        call("installApk", mapOf("path" to file.path))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // One event per install answer, in order.
        assertEquals(listOf(mapOf("ok" to true), mapOf("ok" to false)), events.map { it.arguments })
    }

    @Test
    fun installApkChecksBeforeInstalling() {
        assertEquals("NO_FILE", call("installApk", mapOf("path" to "/missing.apk")).errorCode)
        val bad = apk()
        assertEquals("HASH_MISMATCH", call("installApk", mapOf("path" to bad.path, "expectedSha256" to "00")).errorCode)
        // A file whose hash does not match is deleted before the error is returned.
        assertFalse(bad.exists())
        // An upper-case hash matches; without the unknown-sources permission its page opens.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val file = apk()
        val reply = call("installApk", mapOf("path" to file.path, "expectedSha256" to sha256(file).uppercase()))
        // NEED_PERMISSION comes only after the hash check has passed, and the unknown-sources page
        // for this package is opened.
        assertEquals("NEED_PERMISSION", reply.errorCode)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:${app.packageName}", opened.dataString)
    }

    @Test
    fun updateNoticeIsPostedAndCleared() {
        grantNotifications()
        // true means posted; false would mean the switch was off, as in
        // switchOffStopsRemindersAndUpdateNotice.
        assertEquals(true, call("notifyUpdate", mapOf("version" to "2.0")).value)
        val posted = notifications.getNotification(MainActivity.NOTIF_UPDATE_ID)
        assertEquals(MainActivity.CHANNEL_ID_UPDATE, posted.channelId)
        // Without notes, the text includes the version.
        assertTrue(posted.extras.getString(NotificationCompat.EXTRA_TEXT)!!.contains("2.0"))
        // Tapping the notice opens MainActivity.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        // Posted again under the same id, so it replaces the first notice, and the notes become
        // its text.
        call("notifyUpdate", mapOf("version" to "2.1", "notes" to "Fixes"))
        assertEquals("Fixes", notifications.getNotification(MainActivity.NOTIF_UPDATE_ID).extras.getString(NotificationCompat.EXTRA_TEXT))
        call("cancelUpdateNotification")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    /**
     * A few bytes, base64-encoded in the form the image argument arrives in; the tests check only
     * where the file goes, not what it holds.
     */
    private val png = Base64.encodeToString(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), Base64.DEFAULT)

    private fun clipboard() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun shareStorySendsTheImageToInstagram() {
        assertEquals(true, call("shareStory", mapOf("image" to png, "text" to "Join", "url" to "https://x", "target" to "Instagram")).value)
        // The caption is the text, a newline and the url, copied to the clipboard as well as put
        // in EXTRA_TEXT.
        assertEquals("Join\nhttps://x", clipboard())
        val story = shadowOf(activity).nextStartedActivity
        assertEquals("com.instagram.share.ADD_TO_STORY", story.action)
        // The image is written to cache/shared/story.png and shared through the FileProvider.
        assertEquals("content://${app.packageName}.fileprovider/cache/shared/story.png", story.data.toString())
        assertEquals("Join\nhttps://x", story.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareStoryTargets() {
        call("shareStory", mapOf("image" to png, "text" to "Join", "target" to "whatsapp"))
        val whatsapp = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", whatsapp.`package`)
        // WhatsApp gets the image as EXTRA_STREAM, in an intent limited to its package.
        assertNotNull(whatsapp.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // An unknown target goes to the chooser, with the caption of text and url.
        call("shareStory", mapOf("image" to png, "text" to "Join", "url" to "https://x", "target" to "other"))
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertEquals("Join\nhttps://x", send.getStringExtra(Intent.EXTRA_TEXT))
        // Without an image only the text is shared.
        call("shareStory", mapOf("text" to "Join"))
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", text.type)
        assertEquals("Join", text.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun vibrateIsKeptBetween1And400Ms() {
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // 30 lies in range and passes unchanged; 1000 is cut to 400 and 0 is raised to 1.
        call("vibrate", 30)
        assertEquals(30, vibrator.milliseconds)
        call("vibrate", 1000)
        assertEquals(400, vibrator.milliseconds)
        call("vibrate", 0)
        assertEquals(1, vibrator.milliseconds)
    }

    @Test
    fun shareOpensTheShareSheet() {
        assertEquals(true, call("share", "Hello").value)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT))
        // Blank text is refused with false, and nothing is started.
        assertEquals(false, call("share", "  ").value)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun isOnWifiFollowsTheActiveNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(true, call("isOnWifi").value)
        // caps is the object registered for the active network, so changing its transports changes
        // the next answer.
        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals(false, call("isOnWifi").value)
    }

    @Test
    fun unknownMethodAndFailingHandler() {
        // An unknown method answers not-implemented rather than an error.
        assertTrue(call("noSuchMethod").notImplemented)
        // With no unknown-sources page on the device, the exception becomes the error "E".
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // checkActivities makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent; the handler turns that into the error "E".
        shadowOf(app).checkActivities(true)
        // Without expectedSha256 the call reaches the permission step and tries to open its
        // settings page.
        assertEquals("E", call("installApk", mapOf("path" to apk().path)).errorCode)
    }
}
