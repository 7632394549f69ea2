package com.mimetro.app

import android.content.Context

/**
 * Keeps the session token across restarts; writing null forgets it.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString("dd_session", null)

    fun write(value: String?) {
        prefs.edit().apply { if (value == null) remove("dd_session") else putString("dd_session", value) }.apply()
    }
}
