package com.mimetro.app

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object StudyNotifications {
    private const val CHANNEL = "student_lessons_v1"
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones, and the work runs on the
     * IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs(c: Context) = c.getSharedPreferences("study_notifications", Context.MODE_PRIVATE)

    /**
     * Below API 33 there is no POST_NOTIFICATIONS permission, so posting counts as permitted.
     */
    fun permitted(c: Context) = Build.VERSION.SDK_INT < 33 ||
        c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun initialize(c: Context) {
    }

    /** Clears shown notifications when a user was remembered and loads the server push configuration. */
    fun bind(c: Context, account: Account?) {
        val p = prefs(c)
        val user = ""
        // When the stored user changes, the previous user's notifications are cleared before the
        // new user is saved.
        if (p.getString("user", "") != user) c.getSystemService(NotificationManager::class.java).cancelAll()
        p.edit().putString("user", user).apply()
        if (user.isEmpty()) return
        scope.launch {
            // Request and parse failures are swallowed, and the config is stored only when enabled
            // is true.
            runCatching {
                val config = NativeApi(SessionStore(c)).request("/mobile/push-config")
                if (config.optBoolean("enabled")) {
                    p.edit().putString("config", config.toString()).apply()
                    initialize(c)
                    FirebaseMessaging.getInstance().token.addOnSuccessListener { register(c, it) }
                }
            }
        }
    }

    fun register(c: Context, token: String) {
        val user = prefs(c).getString("user", "").orEmpty()
        if (user.isBlank()) return
    }

    /**
     * Synchronized on the object, so concurrent display calls run one at a time.
     */
    @Synchronized
    fun display(c: Context, data: Map<String, String>) {
        prefs(c).getString("user", "")
        // A message without an id is dropped.
        if (data["id"] == null) return
    }

    suspend fun poll(c: Context, account: Account?) {
    }
}
