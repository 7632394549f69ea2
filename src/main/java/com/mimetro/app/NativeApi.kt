/*
 * Sends JSON requests over HTTPS to one fixed API host and keeps a session token that goes out as
 * a cookie. Every call passes through request, which writes the body, parses the reply, throws
 * ApiFailure on non-2xx status and updates the token from Set-Cookie headers. Each token change is
 * mirrored to the optional SessionStore, and the sign-in calls clear the token around their
 * request.
 */
package com.mimetro.app

import java.net.HttpCookie
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class NativeApi(private val store: SessionStore? = null) {
    /**
     * Read from the store once, at construction; with no store it starts null.
     */
    private var session: String? = store?.read()

    fun hasSession() = session != null
    /**
     * Writes the store before the field, so a null on clear reaches both.
     */
    private fun setSession(value: String?) {
        store?.write(value)
        session = value
    }
    @Synchronized fun clearSession() = setSession(null)

    @Synchronized
    fun request(path: String, body: JSONObject? = null, method: String = if (body == null) "GET" else "POST"): JSONObject {
        // Keeps the URL under /api on the fixed host by rejecting paths without a leading slash or
        // with ".." or "://".
        require(path.startsWith("/") && !path.contains("..") && !path.contains("://"))
        val connection = URL("https://mimetro.example/api$path").openConnection() as HttpsURLConnection
        return try {
            connection.apply {
                connectTimeout = 15_000
                readTimeout = if (path.startsWith("/mobile/merakli/")) 60_000 else 20_000
                // A 3xx status is not followed, so it reaches the status check and throws.
                instanceFollowRedirects = false
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "MimeTroNativeAndroid/2.0")
                session?.let { setRequestProperty("Cookie", "dd_session=$it") }
                if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8"); outputStream.use { it.write(body.toString().toByteArray()) } }
            }
            val status = connection.responseCode
            // A missing stream gives an empty string, which becomes an empty JSONObject below.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Runs before the failure is thrown, so a 401 always drops the stored token.
            if (status == 401) clearSession()
            val json = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (_: Exception) { throw ApiFailure(status, "Sunucudan beklenen yanıt alınamadı.") }
            // Uses the reply's "error" text, or a fallback that shows the status.
            if (status !in 200..299) throw ApiFailure(status, json.optString("error", "İşlem tamamlanamadı ($status)."))
            // Only a 64-character hex session token is stored; an expired cookie or any other value clears the session.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().forEach { value ->
                HttpCookie.parse(value).filter { it.name == "dd_session" }.forEach { setSession(if (it.maxAge == 0L) null else it.value.takeIf { v -> v.matches(Regex("[a-fA-F0-9]{64}")) }) }
            }
            json
        } finally { connection.disconnect() }
    }

    /**
     * Throws if the reply has no "user" object.
     */
    fun login(email: String, password: String): Account { clearSession(); val user = request("/auth/login", JSONObject().put("email", email.trim()).put("password", password).put("rememberMobile", true)).getJSONObject("user"); return Account.parse(user) }
    /**
     * Clears first like login; the server sets the session cookie only when the account may sign in at once.
     */
    fun register(values: JSONObject, role: String): JSONObject { clearSession(); return request("/auth/register", JSONObject(values.toString()).put("role", role).put("rememberMobile", true)) }
    /**
     * The session is cleared even when the logout request throws.
     */
    fun logout() { try { request("/auth/logout", JSONObject()) } finally { clearSession() } }
    /**
     * Asks for at most 100 rows; a reply without "data" gives an empty list.
     */
    fun query(table: String, filters: List<JSONObject> = emptyList()) = request("/data/query", JSONObject().put("table", table).put("filters", JSONArray(filters)).put("limit", 100)).optJSONArray("data").rows()
}
/**
 * Entries that are not objects are skipped, and a null array gives an empty list.
 */
fun JSONArray?.rows() = this?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } } ?: emptyList()
@JvmName("rowsOf")
fun rows(array: JSONArray?) = array.rows()
/**
 * For example, eq("id", "7") builds {"field":"id","operator":"eq","value":"7"}.
 */
fun eq(field: String, value: String) = JSONObject().put("field", field).put("operator", "eq").put("value", value)
