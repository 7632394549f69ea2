/*
 * Holds the app's screen state as one immutable value whose fields all have defaults, and maps
 * role codes to display labels.
 */
package com.mimetro.app

import org.json.JSONObject

/**
 * All fields are vals, so a new state comes only from copy(); a no-argument instance starts on the
 * home tab with no account, no error and nothing busy.
 */
data class NativeState(
  val parentStudentId: String = "",
  val parentLearning: JSONObject? = null,
  val parentMonitor: JSONObject? = null,
  val account: Account? = null,
  val restoring: Boolean = false,
  val busy: Boolean = false,
  val error: String? = null,
  val tab: String = "home",
  val rows: List<JSONObject> = emptyList(),
  val selected: JSONObject? = null,
  val editing: JSONObject? = null,
  val people: List<JSONObject> = emptyList(),
  val hasMore: Boolean = false,
  val success: String? = null,
  val messages: List<JSONObject> = emptyList(),
  val liveResource: JSONObject? = null,
  val dashboard: Map<String, List<JSONObject>> = emptyMap(),
  val selectedMonitor: JSONObject? = null,
  val monitorError: String? = null,
  val quiz: List<JSONObject> = emptyList(),
  val dashboardCounts: Map<String, Int> = emptyMap(),
  val learningTrack: String = "",
)

/**
 * Matching is exact and case-sensitive, so any unlisted code gets the fallback label.
 */
fun roleLabel(role: String): String = when (role) {
  "ogretmen" -> "Öğretmen"
  "admin" -> "Yönetici"
  "ogrenci" -> "Öğrenci"
  "veli" -> "Veli"
  else -> "Üye"
}
