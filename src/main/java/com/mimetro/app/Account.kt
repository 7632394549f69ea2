/*
 * Holds one account and builds it from JSON, rejecting unknown roles and defaulting a missing name
 * or grade.
 */
package com.mimetro.app

import org.json.JSONException
import org.json.JSONObject

data class Account(
    val id: String,
    val name: String,
    val email: String,
    val role: String,
    val grade: String
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(o: JSONObject): Account {
            val role = o.getString("role")
            // A role outside these four values throws IllegalArgumentException before any other
            // field is read.
            require(role in listOf("ogrenci", "veli", "ogretmen", "admin")) { "Desteklenmeyen hesap rolü." }
            return Account(
                id = o.getString("id"),
                name = o.optString("fullName").ifBlank { "MimeTro üyesi" },
                email = o.getString("email"),
                role = role,
                grade = o.optString("gradeLevel", "")
            )
        }
    }
}
