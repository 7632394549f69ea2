/*
 * Registers a student or parent, replaces all state with the new account, then loads home.
 */
package com.mimetro.app

import org.json.JSONObject

internal suspend fun NativeModel.register(role: String, values: JSONObject) {
    // Any other role fails require with IllegalArgumentException.
    require(role in setOf("ogrenci", "veli"))
    val user = request("/auth/register", values.put("role", role).put("rememberMobile", true)).getJSONObject("user")
    mutable.value = NativeState(account = Account.parse(user), busy = true)
    fetch("home")
}
