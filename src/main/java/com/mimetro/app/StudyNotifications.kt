/*
 * Ties push notifications to the signed-in account. bind stores the account id in private
 * preferences and clears shown notifications when it changes. Once the server reports push as
 * enabled, bind creates the channel and sends the Firebase token. The stored "user" key gates
 * register, display and poll, so nothing is sent or shown before bind has run for an account.
 * StudyNotificationSetup drives this from Compose: it asks for the posting permission, binds on
 * account changes, and polls the server every 15 seconds while the UI is started.
 */
package com.mimetro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object StudyNotifications {
    private const val CHANNEL = "student_lessons_v1"
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. The scope is not tied to
     * any screen, so requests outlive it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs(c: Context) = c.getSharedPreferences("study_notifications", Context.MODE_PRIVATE)

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions always count
     * as permitted.
     */
    fun permitted(c: Context) = Build.VERSION.SDK_INT < 33 ||
        c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Recreating an existing channel id updates only its name, so repeated calls keep the first
     * importance.
     */
    fun initialize(c: Context) {
        c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Ders ve ödev bildirimleri", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** Clears shown notifications when a user was remembered and loads the server push configuration. */
    fun bind(c: Context, account: Account?) {
        val p = prefs(c)
        val user = account?.id.orEmpty()
        // A changed id cancels everything shown for the previous user. This includes signing out
        // to an empty id, and a first bind when nothing was stored.
        if (p.getString("user", "") != user) c.getSystemService(NotificationManager::class.java)?.cancelAll()
        p.edit().putString("user", user).apply()
        if (user.isEmpty()) return
        scope.launch {
            // Request and parse failures are swallowed, so push stays off until the next bind.
            runCatching {
                val config = NativeApi(SessionStore(c)).request("/mobile/push-config")
                if (config.optBoolean("enabled")) {
                    p.edit().putString("config", config.toString()).apply()
                    initialize(c)
                    // The token arrives asynchronously; register checks the stored user again
                    // before sending it.
                    FirebaseMessaging.getInstance().token.addOnSuccessListener { register(c, it) }
                }
            }
        }
    }

    /**
     * Returns early until bind has stored a non-blank user, so a token refreshed earlier is sent
     * only by a later bind's token fetch.
     */
    fun register(c: Context, token: String) {
        val user = prefs(c).getString("user", "").orEmpty()
        if (user.isBlank()) return
        scope.launch {
            runCatching {
                NativeApi(SessionStore(c)).request("/mobile/push-token", JSONObject().put("token", token).put("platform", "android"))
            }
        }
    }

    /**
     * Locks on the object, so calls from the messaging service and from poll do not interleave.
     */
    @Synchronized
    fun display(c: Context, data: Map<String, String>) {
        // Nothing is shown while no account is bound, or where posting is not permitted.
        if (prefs(c).getString("user", "").isNullOrEmpty() || !permitted(c)) return
        // Payloads without an id are dropped. The id is the notification tag, so a repeated id
        // replaces the earlier notification instead of adding one.
        val id = data["id"] ?: return
        // created_at is read as epoch seconds; a missing or non-numeric value falls back to the
        // current time in seconds.
        val at = data["created_at"]?.toLongOrNull() ?: (System.currentTimeMillis() / 1000)
        c.getSystemService(NotificationManager::class.java)
            ?.notify(id, 0, StudyNotificationPresentation.build(c, CHANNEL, id, data, at))
    }

    /** Shows each unread server notification of the bound account once. */
    suspend fun poll(c: Context, account: Account?) {
        // Polls only for the account that bind stored.
        if (account == null || prefs(c).getString("user", "") != account.id) return
        // Any request or parse failure yields an empty list, so a failed poll shows and marks
        // nothing.
        val rows = runCatching { withContext(Dispatchers.IO) { NativeApi(SessionStore(c)).request("/mobile/records?table=notifications") }.optJSONArray("data").rows() }
            .getOrDefault(emptyList())
        val seen = prefs(c).getStringSet("seen", emptySet()).orEmpty()
        // A row is fresh when it has an id, is not in the seen set and is not marked read.
        val fresh = rows.filter { it.text("id").isNotEmpty() && it.text("id") !in seen && !it.optBoolean("read") }
        // Each row's keys become a string map, so a record reaches display in the same shape as a
        // push payload.
        fresh.forEach { row -> display(c, row.keys().asSequence().associateWith { row.text(it) }) }
        // Shown ids go into a new set, since the set returned by getStringSet must not be modified
        // in place.
        if (fresh.isNotEmpty()) prefs(c).edit().putStringSet("seen", seen + fresh.map { it.text("id") }).apply()
    }
}

/**
 * Composable with no UI of its own that keeps notification setup in step with the current account.
 */
@Composable
fun StudyNotificationSetup(
    account: Account?,
    restoring: Boolean,
) {
    val context = LocalContext.current
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            // Binds again whatever the user answered; bind itself does not check the permission.
            StudyNotifications.bind(context, account)
        }

    // Re-runs when the account id or the restoring flag changes; nothing happens while restoring
    // is true.
    LaunchedEffect(account?.id, restoring) {
        if (!restoring) {
            // Asks once per account where posting is not yet permitted; the answer binds again.
            if (account != null && !StudyNotifications.permitted(context)) launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            // Binds right away, without waiting for the permission answer.
            StudyNotifications.bind(context, account)
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed only on the account id, so a new account restarts the loop and leaving the composition
    // cancels it.
    LaunchedEffect(account?.id) {
        account ?: return@LaunchedEffect
        // While the lifecycle is below STARTED the loop keeps running but skips polling, checking
        // again every 15 seconds.
        while (true) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                StudyNotifications.poll(context, account)
            }
            delay(15_000)
        }
    }
}
