/*
 * Hosts the Flutter UI and answers its calls on one MethodChannel by running native Android work:
 * reminder alarms, an update notification, APK hash and signer checks, installer launch, text and
 * story-image sharing, vibration, and device and network info. configureFlutterEngine registers a
 * handler that sends each method name to a private helper and replies through the Result. Any
 * exception in that handler becomes error code "E". Some answers travel back later through
 * invokeMethod on the stored channel: the permission answer, the install result and login tokens
 * from incoming links. A login token waits in a volatile field until Flutter takes it with
 * pendingLoginToken.
 */
package online.lanbenia.qamarkhoone

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * اپ UIی اصلی‌اش Flutter است؛ کارهای بومی (اعلان، زمان‌بندی با AlarmManager،
 * نصب، اشتراک‌گذاری) از راهِ MethodChannel اینجا انجام می‌شوند.
 */
class MainActivity : FlutterFragmentActivity() {

    /**
     * Must match the channel name the Dart side opens; calls on any other name never reach this
     * handler.
     */
    private val channelName = "online.lanbenia.qamarkhoone/shell"

    // کانالِ Flutter — برای ارسالِ رویدادها به Flutter
    private var methodChannel: MethodChannel? = null

    /** توکنِ لینکِ qamarkhoone://login?t=… که هنوز به Flutter تحویل نشده. */
    @Volatile
    private var pendingLoginToken: String? = null

    /**
     * Until this runs, methodChannel is null, so pushes from extractLoginToken and the result
     * callbacks are skipped by their ?. calls.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Kept in a field so callbacks outside a Flutter call (permission result, activity result,
        // login links) can push events to Dart.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        methodChannel = channel
        channel.setMethodCallHandler { call, result ->
            try {
                // Each branch must answer result exactly once; installApk and notifyUpdate receive
                // result and answer it themselves, sometimes as an error.
                when (call.method) {
                    "scheduleNotification" -> {
                        // Missing or wrongly typed arguments fall back to id 0, time 0 and empty
                        // strings; a time of 0 is in the past, so nothing is scheduled while the
                        // call still reports true.
                        val a = call.arguments as? Map<String, Any?> ?: emptyMap()
                        val id = (a["id"] as? Number)?.toInt() ?: 0
                        val atMillis = (a["atMillis"] as? Number)?.toLong() ?: 0L
                        val title = a["title"] as? String ?: ""
                        val body = a["body"] as? String ?: ""
                        scheduleNotification(id, atMillis, title, body)
                        result.success(true)
                    }
                    "cancelNotification" -> {
                        // The id must be the same one given to scheduleNotification for the alarm
                        // it should remove.
                        val id = (call.arguments as? Number)?.toInt() ?: 0
                        AlarmManagerCompat.cancel(this, id)
                        result.success(true)
                    }
                    "ensureNotificationChannel" -> {
                        ensureChannel()
                        result.success(true)
                    }
                    "requestNotifications" -> {
                        result.success(requestNotifications())
                    }
                    "setNotificationsEnabled" -> {
                        // The stored flag is read by notificationsGranted, so switching it off
                        // blocks later reminders and the update notification even with the system
                        // permission granted; a non-boolean argument counts as on.
                        val on = call.arguments as? Boolean ?: true
                        prefs().edit().putBoolean(PREF_NOTIFY, on).apply()
                        if (on) ensureChannel()
                        result.success(true)
                    }
                    "openNotificationSettings" -> {
                        openNotificationSettings()
                        result.success(true)
                    }
                    "keepScreenOn" -> {
                        // A missing or non-boolean argument counts as false and clears the flag.
                        val on = call.arguments as? Boolean ?: false
                        setKeepScreenOn(on)
                        result.success(true)
                    }
                    "deviceInfo" -> result.success(
                        mapOf(
                            "model" to Build.MODEL,
                            "manufacturer" to Build.MANUFACTURER,
                            "device" to Build.DEVICE,
                            "androidVersion" to Build.VERSION.RELEASE,
                            "sdkInt" to Build.VERSION.SDK_INT,
                        ),
                    )
                    // تأیید مستقلِ امضای APKِ دانلودشده: امضای فایل باید با
                    // امضای خودمان یکی باشد.
                    "verifyApkSigner" -> {
                        // A missing or non-string path answers false without reading any archive.
                        val path = call.arguments as? String
                        result.success(path != null && apkMatchesOurSignature(path))
                    }
                    // توکن لاگین: Flutter آن را یک‌بار تحویل می‌گیرد و پاک می‌شود.
                    "pendingLoginToken" -> {
                        // Read then cleared, so a second call returns null until another link
                        // arrives.
                        val t = pendingLoginToken
                        pendingLoginToken = null
                        result.success(t)
                    }
                    // نصبِ APK به‌صورتِ in-app: مستقیم نصب‌کنندهٔ سیستم را باز
                    // می‌کنیم. تأییدِ نصب را سیستم می‌گیرد؛ نتیجه با installResult
                    // به Flutter برمی‌گردد.
                    "installApk" -> {
                        val a = call.arguments as? Map<String, Any?> ?: emptyMap()
                        val path = a["path"] as? String ?: ""
                        // Lowercased because installApk compares it with a lowercase hex digest;
                        // an empty value skips the hash check.
                        val expected = (a["expectedSha256"] as? String ?: "").lowercase()
                        installApk(path, expected, result)
                    }
                    // اعلانِ «نسخهٔ جدید آماده است». فقط اگر مجوز هست؛
                    // خود برنامه را باز می‌کند.
                    "notifyUpdate" -> {
                        val a = call.arguments as? Map<String, Any?> ?: emptyMap()
                        val ver = a["version"] as? String ?: ""
                        val notes = a["notes"] as? String ?: ""
                        notifyUpdate(ver, notes, result)
                    }
                    // استوری اشتراک‌گذاری: عکس (png به‌صورت base64) را با متنِ
                    // دعوت به مقصدِ خواسته‌شده می‌فرستد.
                    "shareStory" -> {
                        val a = call.arguments as? Map<String, Any?> ?: emptyMap()
                        val b64 = a["image"] as? String ?: ""
                        val invite = a["text"] as? String ?: ""
                        val url = a["url"] as? String ?: ""
                        val target = a["target"] as? String ?: ""
                        result.success(shareStory(b64, invite, url, target))
                    }
                    // لمسِ کوتاهِ بومی: ویبره را مستقیم با سرویسِ ویبره می‌زنیم.
                    "vibrate" -> {
                        // Defaults to 12 ms; vibrate clamps the value into 1..400.
                        val ms = (call.arguments as? Number)?.toInt() ?: 12
                        vibrate(ms)
                        result.success(true)
                    }
                    // اشتراک‌گذاریِ عمومی: متنِ آماده را با شیتِ اشتراک‌گذاریِ
                    // سیستم می‌فرستد؛ اگر نشد، کپی می‌کند.
                    "share" -> {
                        val t = call.arguments as? String ?: ""
                        result.success(shareText(t))
                    }
                    // وضعیتِ شبکه: وای‌فای/اترنت (یا نامعلوم) → true.
                    "isOnWifi" -> result.success(isOnWifi())
                    // پاک‌کردنِ اعلانِ «نسخهٔ جدید».
                    "cancelUpdateNotification" -> {
                        cancelUpdateNotification()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Covers only exceptions thrown while the branch runs; the message falls back to
                // the exception's simple class name.
                result.error("E", e.message ?: e::class.java.simpleName, null)
            }
        }
    }

    // ─── آماده‌سازی ─────────────────────────────────────────────────────────

    private fun prefs() = getSharedPreferences("qk_shell", Context.MODE_PRIVATE)

    /** این برنامه اصلاً اعلان بفرستد یا خیر (مجوزِ سیستم و تنظیمِ خودِ برنامه). */
    private fun notificationsGranted(): Boolean {
        // Below Android 13 there is no runtime notification permission, so only the app's own
        // preference decides.
        val sysAllows = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        // The preference defaults to true, so notifications count as wanted until
        // setNotificationsEnabled(false) is called.
        return sysAllows && prefs().getBoolean(PREF_NOTIFY, true)
    }

    /** درخواستِ مجوزِ اعلان؛ true یعنی درخواست به سیستم فرستاده شد. */
    private fun requestNotifications(): Boolean {
        // On 13+ the user's answer arrives later in onRequestPermissionsResult and reaches Flutter
        // as notificationPermission; true tells the caller to wait for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val allowed = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!allowed) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
                return true
            }
        } else {
            // Older versions need no runtime request, so both channels are created at once.
            ensureChannel()
            ensureUpdateChannel()
        }
        // Also reached on 13+ when the permission is already granted: false means no dialog was
        // shown, not that notifications are refused.
        return false
    }

    /** جوابِ کاربر به درخواستِ اعلان: نتیجه را به Flutter خبر می‌دهیم. */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_NOTIFY) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            Log.i("QKApp", "notification permission answered: $granted")
            try {
                // Any Throwable from the push is ignored; the answer is still written to the log
                // above.
                methodChannel?.invokeMethod("notificationPermission", mapOf("granted" to granted))
            } catch (_: Throwable) {}
        }
    }

    private fun setKeepScreenOn(on: Boolean) {
        // Window flags are changed on the UI thread; the change is posted, so it may happen after
        // the channel has already answered.
        runOnUiThread {
            if (on) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /** ویبرهٔ کوتاه؛ مدت بین ۱ تا ۴۰۰ میلی‌ثانیه محدود می‌شود. */
    private fun vibrate(ms: Int) {
        // Android 12+ reaches the vibrator through VibratorManager; older versions use the
        // deprecated service directly.
        val vibrator: android.os.Vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as android.os.VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            }
        // Without a vibrator this returns quietly and the channel still answers true.
        if (!vibrator.hasVibrator()) return
        // Example: 12 stays 12, 0 or any negative value becomes 1, 1000 becomes 400.
        val duration = ms.coerceIn(1, 400).toLong()
        vibrator.vibrate(
            android.os.VibrationEffect.createOneShot(
                duration, android.os.VibrationEffect.DEFAULT_AMPLITUDE,
            ),
        )
    }

    /**
     * اشتراک‌گذاری: شیتِ سیستم را با متن باز می‌کند. در صورتِ خطا کپی
     * می‌کند و نتیجه را برمی‌گرداند.
     */
    private fun shareText(text: String): Boolean {
        // Blank text returns false with neither a sheet nor a copy.
        if (text.isBlank()) return false
        return try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            val chooser = Intent.createChooser(send, "اشتراک‌گذاری")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(chooser)
            true
        } catch (e: Exception) {
            // When the chooser cannot start, the text is copied instead and true is still
            // returned, so true means shared or copied.
            try {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("قمارخونه", text))
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * نوعِ شبکهٔ فعال: وای‌فای یا اترنت. اگر نتوان فهمید true برمی‌گردد.
     */
    private fun isOnWifi(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null caps makes both comparisons below false, so having no network answers false;
            // only an exception answers true.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Wi-Fi or Ethernet gives true; cellular or any other transport gives false.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        } catch (e: Exception) {
            true // نامعلوم: به‌عنوان وای‌فای حساب کن
        }
    }

    /**
     * Returns early when the channel already exists, so calling this before every post costs one
     * lookup.
     */
    private fun ensureUpdateChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID_UPDATE) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID_UPDATE, "به‌روزرسانی برنامه",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "اطلاع نسخه جدید قمارخونه"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    private fun notifyUpdate(version: String, notes: String, result: MethodChannel.Result) {
        // Answers false rather than an error when the system permission or the app's own
        // preference blocks notifications.
        if (!notificationsGranted()) {
            result.success(false)
            return
        }
        ensureUpdateChannel()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // باز کردنِ خودِ برنامه (همان اینتنتِ لانچر) — برای کلیکِ اعلان.
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            // CLEAR_TOP with SINGLE_TOP lets a running instance at the top take the tap through
            // onNewIntent instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pi = launch?.let {
            // The fixed REQ_UPDATE code with UPDATE_CURRENT makes each post reuse one
            // PendingIntent; IMMUTABLE sets the mutability flag that apps targeting Android 12+
            // must give.
            PendingIntent.getActivity(
                this, REQ_UPDATE, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // Non-blank notes replace the default text; otherwise version is inserted into a fixed
        // sentence, even when version is empty.
        val body = if (notes.isNotBlank()) notes else
            "نسخه $version آماده است. برای نصب، برنامه را باز کن."
        val notif = NotificationCompat.Builder(this, CHANNEL_ID_UPDATE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("نسخه جدید قمارخونه آماده است")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .apply { if (pi != null) setContentIntent(pi) }
            .build()
        try {
            // The fixed NOTIF_UPDATE_ID makes a new post replace the previous one and lets
            // cancelUpdateNotification remove it.
            nm.notify(NOTIF_UPDATE_ID, notif)
            result.success(true)
        } catch (_: SecurityException) {
            result.success(false)
        }
    }

    private fun cancelUpdateNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIF_UPDATE_ID)
    }

    /** مستقیم به صفحهٔ اعلانِ همین برنامه می‌رود. */
    private fun openNotificationSettings() {
        try {
            // Opens this app's page in the system notification settings; a failure is only logged,
            // and the channel still answers true.
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Log.w("QKApp", "notification settings failed: ${e.message}")
        }
    }

    /** توکنِ لینکِ qamarkhoone://login?t=… را از اینتنت برمی‌دارد. */
    private fun extractLoginToken(intent: Intent?) {
        val uri = intent?.data ?: return
        if (!"qamarkhoone".equals(uri.scheme, ignoreCase = true)) return
        if (!"login".equals(uri.host, ignoreCase = true)) return
        // A missing t parameter becomes an empty string, which fails the check below.
        val token = uri.getQueryParameter("t")?.trim().orEmpty()
        // The token must be tg_ followed by 8 to 120 letters, digits, underscores or hyphens;
        // tg_abc12345 passes, tg_abc is too short. The startsWith test only rejects early, before
        // the regex.
        if (!token.startsWith("tg_") ||
            !Pattern.compile("^tg_[A-Za-z0-9_-]{8,120}$").matcher(token).matches()
        ) {
            return
        }
        // لینک را مصرف و پاک می‌کنیم تا دوباره پردازش نشود.
        intent.data = null
        // Stored before the push and not cleared when the push succeeds, so Flutter can also fetch
        // the same token later through pendingLoginToken.
        pendingLoginToken = token
        // فقط طولِ توکن (نه خودِ توکن) ثبت می‌شود.
        Log.i("QKApp", "login link received (len=${token.length})")
        try {
            methodChannel?.invokeMethod("loginLink", mapOf("token" to token))
        } catch (_: Throwable) {
            // Flutter هنوز آماده نیست: توکن pending می‌ماند و Flutter با
            // `pendingLoginToken` آن را برمی‌دارد.
        }
    }

    /**
     * Same create-once pattern as ensureUpdateChannel, with default importance for reminders.
     */
    private fun ensureChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, "یادآوری‌ها", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "یادآوری قفل فرم‌ها و نتایج"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    // ─── زمان‌بندی خودکار → ReminderReceiver ────────────────────────────────

    private fun scheduleNotification(id: Int, atMillis: Long, title: String, body: String) {
        // Times now or in the past are dropped quietly; the caller still gets true.
        if (atMillis <= System.currentTimeMillis()) return
        // While notifications are blocked, reminders are not scheduled at all; turning
        // notifications on later does not bring back reminders skipped this way.
        if (!notificationsGranted()) return
        ensureChannel()

        val intent = Intent(this, ReminderReceiver::class.java).apply {
            putExtra("id", id); putExtra("title", title); putExtra("body", body)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Using id as the request code gives each reminder its own PendingIntent; scheduling the
        // same id again matches the same PendingIntent, so UPDATE_CURRENT refreshes the extras and
        // the new alarm replaces the old one.
        val pi = PendingIntent.getBroadcast(this, id, intent, flags)
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // روی اندروید ۱۲+ «زمان‌بندیِ دقیق» نیاز به مجوز ویژه دارد؛ اگر ندادند
        // با دقت تقریبی زمان‌بندی می‌کنیم.
        val exact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On 12+ exact alarms need a special access the user can deny; without it the inexact
            // call below may fire some time after atMillis.
            am.canScheduleExactAlarms()
        } else true
        if (exact) {
            // RTC_WAKEUP uses wall-clock time, like the currentTimeMillis check above, and wakes
            // the device; the AllowWhileIdle variants can also fire while the device is idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
        }
    }

    // ─── نصبِ APK به‌صورتِ in-app ───────────────────────────────────────────

    /**
     * پیش از نصب:
     *  ۱. اگر هشِ مورد انتظار داده شده، SHA-256ِ فایل باید با آن یکی باشد.
     *  ۲. مجوز «نصب از منابعِ ناشناس» برای همین اپ.
     * سپس فایل از طریقِ FileProvider به نصب‌کنندهٔ سیستم داده می‌شود.
     */
    private fun installApk(path: String, expectedSha256: String, result: MethodChannel.Result) {
        // Failures come back as NO_FILE, HASH_MISMATCH, NEED_PERMISSION or INSTALL_FAILED; success
        // only means the installer was started, and the outcome follows as installResult.
        val file = File(path)
        if (!file.exists()) {
            result.error("NO_FILE", "فایل نصب پیدا نشد.", null)
            return
        }

        // ۱. چکِ SHA-256ِ دانلود قبل از تحویلِ APK به نصب‌کنندهٔ سیستم.
        if (expectedSha256.isNotEmpty()) {
            val actual = try {
                val md = MessageDigest.getInstance("SHA-256")
                // Reads in 64 KiB blocks, so a large APK is hashed without loading it into memory
                // whole.
                FileInputStream(file).use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream; a 0 also ends the loop.
                        if (n <= 0) break
                        md.update(buf, 0, n)
                    }
                }
                // Each byte becomes two lowercase hex digits (byte 0x0A gives "0a"), so a 32-byte
                // digest gives 64 characters to compare with the lowercased expected value.
                md.digest().joinToString("") { b -> "%02x".format(b) }
            } catch (_: Exception) {
                ""
            }
            // A read error leaves actual empty, which never equals a non-empty expected hash, so
            // it counts as a mismatch and the file is deleted.
            if (actual != expectedSha256) {
                file.delete() // هشِ ناموفق: فایلِ ناصحیح پاک می‌شود
                result.error("HASH_MISMATCH", "فایل نصب معتبر نیست.", null)
                return
            }
        }

        // ۲. مجوز نصب از منابع ناشناخته
        if (!packageManager.canRequestPackageInstalls()) {
            // Opens the unknown-sources switch for this package and fails the call at once; the
            // message asks the user to turn it on and try again.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:$packageName"))
            startActivity(intent)
            result.error(
                "NEED_PERMISSION",
                "اجازه نصب برنامه را روشن کن و دوباره تلاش کن.",
                null,
            )
            return
        }

        try {
            // The authority must match the FileProvider declared for this package; a file outside
            // its configured paths makes this throw, reported as INSTALL_FAILED.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            installLegacy(uri)
            result.success(true)
        } catch (e: Exception) {
            result.error("INSTALL_FAILED", e.message ?: "نصب انجام نشد.", null)
        }
    }

    /** نصب با اینتنتِ ACTION_INSTALL_PACKAGE؛ نتیجه در onActivityResult می‌آید. */
    private fun installLegacy(uri: Uri) {
        // EXTRA_RETURN_RESULT asks the installer to return a result code to onActivityResult; the
        // read grant lets it open the content URI.
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setData(uri)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // REQ_INSTALL is the code onActivityResult checks to recognise this request.
        startActivityForResult(intent, REQ_INSTALL)
    }

    /**
     * نتیجهٔ نصب‌کنندهٔ سیستم (REQ_INSTALL): موفق/لغو را به Flutter خبر می‌دهیم.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_INSTALL) {
            // Only RESULT_OK counts as installed; a cancel and a failure both send ok=false.
            val ok = resultCode == RESULT_OK
            methodChannel?.invokeMethod("installResult", mapOf("ok" to ok))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // اگر اپ با باز شدنِ لینکِ ورود اجرا شده، توکن را آماده کن تا Flutter
        // بعد از اجرا برداردش.
        extractLoginToken(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new link before it is parsed; without it, later
        // reads would see the intent that started the activity.
        setIntent(intent)
        extractLoginToken(intent)
    }

    /**
     * امضای APKِ داده‌شده را با امضای خودِ برنامه مقایسه می‌کند (SHA-256).
     * اگر یکی نبود → نباید نصب شود.
     */
    private fun apkMatchesOurSignature(path: String): Boolean {
        // Without a digest of our own certificate nothing can match, so the answer is false.
        val ours = ownCertDigest() ?: return false
        return try {
            // Reads the archive's signers without installing it; P+ asks for signing certificates,
            // older versions for the legacy signatures field.
            @Suppress("DEPRECATION")
            val info: PackageInfo = packageManager.getPackageArchiveInfo(
                path,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else PackageManager.GET_SIGNATURES,
            ) ?: return false
            val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val inf = info.signingInfo ?: return false
                inf.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }
            // True when any signer's SHA-256 equals our first certificate's; contentEquals
            // compares bytes, since == on arrays compares identity.
            sigs?.any { it.toByteArray().sha256().contentEquals(ours) } == true
        } catch (_: Exception) {
            false
        }
    }

    private fun ownCertDigest(): ByteArray? {
        return try {
            val pm = packageManager
            // Android 13+ uses the PackageInfoFlags overload, which takes the flag as a long.
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(
                    packageName,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                    else PackageManager.GET_SIGNATURES,
                )
            }
            val certs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val inf = pi.signingInfo ?: return null
                inf.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pi.signatures
            }
            // Only the first certificate is hashed; with none, the result is null and
            // apkMatchesOurSignature answers false.
            certs?.firstOrNull()?.toByteArray()?.sha256()
        } catch (_: Exception) { null }
    }

    /**
     * Creates a new MessageDigest on every call, so no digest state is shared between calls.
     */
    private fun ByteArray.sha256(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(this)

    /** اشتراک‌گذاری استوری دعوت — عکسِ اختیاری به‌همراهِ متن و لینک. */
    private fun shareStory(
        b64: String, invite: String, url: String, target: String,
    ): Boolean {
        // متن و لینک توی کپشن:
        val caption = listOf(invite.trim(), url.trim())
            .filter { it.isNotEmpty() }
            .joinToString("\n")
        // کپشن همیشه توی کلیپ‌بورد (برای شبکه‌هایی که پیش‌پر نمی‌کنند):
        try {
            // The caption is the trimmed invite and url joined by a newline, with empty parts
            // dropped: invite " Join us " with an empty url gives "Join us". Copying it replaces
            // the current clipboard; a failure is only logged.
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("invite", caption))
        } catch (e: Exception) { Log.w("QKApp", "caption clipboard failed: ${e.message}") }

        // بدونِ عکس فقط متن به اشتراک گذاشته می‌شود؛ وگرنه بایت‌های PNG را
        // در کَش می‌نویسیم.
        if (b64.isBlank()) return shareText(caption)
        val png = try {
            // Uses one fixed cache path, so each share overwrites the previous image; bad base64
            // throws and falls back to sharing the caption as text.
            val dir = File(cacheDir, "shared").apply { mkdirs() }
            File(dir, "story.png").apply {
                writeBytes(android.util.Base64.decode(b64, android.util.Base64.DEFAULT))
            }
        } catch (e: Exception) {
            Log.w("QKApp", "story image write failed: ${e.message}")
            return shareText(caption)
        }
        val uri = try {
            // Throws when the cache "shared" directory is not among the FileProvider's paths; the
            // caption is then shared as text.
            FileProvider.getUriForFile(this, "$packageName.fileprovider", png)
        } catch (e: Exception) {
            Log.w("QKApp", "story uri failed: ${e.message}")
            return shareText(caption)
        }
        // Trimmed and lowercased, so " Telegram " selects the telegram list.
        val dest = target.trim().lowercase()
        // ۱) اینستاگرام مستقیم به صفحهٔ «استوری شما» (هم عکس و هم متن):
        if (dest == "instagram") {
            try {
                val ig = Intent("com.instagram.share.ADD_TO_STORY").apply {
                    setDataAndType(uri, "image/*")
                    putExtra("source_application", packageName)
                    putExtra(Intent.EXTRA_TEXT, caption)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // An explicit read grant to the receiving package is given next to the intent flag
                // so that package can open the content URI.
                grantUriPermission(
                    "com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                startActivity(ig); Log.i("QKApp", "story shared to instagram"); return true
            } catch (e: Exception) { Log.i("QKApp", "instagram story intent unavailable, using chooser") }
        }
        // ۲) واتساپ یا تلگرام: مستقیم به اولین بسته‌ای که باز شود، عکس همراهِ
        //    متنِ دعوت.
        // ۳) هر مقصدِ دیگر (یا نبودِ مقصد) → شیتِ سیستم.
        val wanted: List<String> = when (dest) {
            "whatsapp" -> listOf("com.whatsapp", "com.whatsapp.w4b")
            "telegram" -> listOf(
                "org.telegram.messenger", "org.telegram.messenger.web",
                "org.telegram.messenger.beta", "org.thunderdog.challegram"
            )
            else -> emptyList()
        }
        // Packages are tried in order; startActivity throws when a package cannot take the intent,
        // and the loop moves on. The first that starts ends the method with true.
        for (pkg in wanted) {
            try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"; setPackage(pkg)
                    putExtra(Intent.EXTRA_STREAM, uri); putExtra(Intent.EXTRA_TEXT, caption)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent); Log.i("QKApp", "story shared to $pkg"); return true
            } catch (e: Exception) { continue }
        }
        // Reached for other targets, for an empty target, or when every listed package failed; if
        // the chooser also throws, only the caption is shared as text.
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, caption)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, "اشتراک‌گذاری")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(chooser); Log.i("QKApp", "story shared via chooser"); return true
        } catch (e: Exception) { return shareText(caption) }
    }

    /**
     * REQ_INSTALL and REQ_NOTIFY are the codes the result callbacks match, REQ_UPDATE is the
     * update tap's request code, NOTIF_UPDATE_ID is the update notification's id, and the string
     * ids name the channels and the preference key; changing a channel id creates a new channel
     * beside the old one.
     */
    companion object {
        const val CHANNEL_ID = "qk_reminders"
        const val PREF_NOTIFY = "qk_notify_enabled"
        const val REQ_INSTALL = 0x4B01
        const val REQ_UPDATE = 0x4B03
        const val REQ_NOTIFY = 0x4B04
        const val CHANNEL_ID_UPDATE = "qk_updates"
        const val NOTIF_UPDATE_ID = 0x4B02
    }
}
