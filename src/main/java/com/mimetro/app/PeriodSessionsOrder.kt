package com.mimetro.app

import org.json.JSONObject

// Newest first by start time, falling back to the study date when no start time is set.
class PeriodSessionsOrder : Comparator<JSONObject> {
    /**
     * b comes before a to sort descending; values are compared as text.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(text(b, "started_at").ifBlank { text(b, "studied_on") }, text(a, "started_at").ifBlank { text(a, "studied_on") })
}
