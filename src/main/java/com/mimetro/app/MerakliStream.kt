/*
 * Sends a chat request and reads the reply as newline-delimited JSON events, suspending the caller
 * until the answer is complete. All blocking network work runs on a shared cached thread pool, and
 * each text piece is added to the returned answer and also passed to the delta callback as it
 * arrives. The stored session goes out as a cookie and is cleared on a 401. Cancelling the
 * coroutine disconnects the connection from a worker thread.
 */
package com.mimetro.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

object MerakliStream {
    private val workers = Executors.newCachedThreadPool()

    suspend fun chat(
        store: SessionStore,
        input: JSONObject,
        delta: (String) -> Unit,
    ): String = suspendCancellableCoroutine { continuation ->
        val connection = URL("https://app.example/api/mobile/merakli/chat")
            .openConnection() as HttpsURLConnection
        // Disconnecting closes the stream, so a worker blocked reading does not have to wait out
        // the read timeout.
        continuation.invokeOnCancellation { workers.execute { connection.disconnect() } }
        workers.execute {
            try {
                // Skips the request when cancellation happened before this task started.
                if (!continuation.isActive) return@execute
                connection.connectTimeout = 8000
                connection.readTimeout = 30000
                connection.requestMethod = "POST"
                // A 3xx response is therefore treated as a failure below.
                connection.instanceFollowRedirects = false
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/x-ndjson")
                store.read()?.let {
                    connection.setRequestProperty("Cookie", "dd_session=$it")
                }
                // put changes the caller's JSONObject, which keeps stream set to true afterwards.
                connection.outputStream.use { out ->
                    out.write(input.put("stream", true).toString().toByteArray())
                }
                val code = connection.responseCode
                if (code !in 200..299) {
                    val body = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    // Clearing the session means later calls send no cookie.
                    if (code == 401) store.write(null)
                    // Uses the body's error field, and falls back to the generic message with the
                    // code when the body is not JSON or the field is blank.
                    val message = runCatching { JSONObject(body).optString("error") }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "Bağlantı kurulamadı ($code)."
                    throw ApiFailure(code, message)
                }
                val answer = StringBuilder()
                var done = false
                // Each non-blank line of the response is one JSON event.
                connection.inputStream.bufferedReader().use { reader ->
                    while (continuation.isActive) {
                        val line = reader.readLine() ?: break
                        if (line.isBlank()) continue
                        val event = JSONObject(line)
                        if (event.has("error")) {
                            throw ApiFailure(
                                event.optInt("status", 503),
                                event.getString("error")
                            )
                        }
                        val piece = event.optString("delta")
                        if (piece.isNotEmpty()) {
                            answer.append(piece)
                            delta(piece)
                        }
                        // A text event or a done flag ends the stream, and other events keep the
                        // loop reading. For example, deltas "Mer" and "haba" followed by done:true
                        // give "Merhaba".
                        if (event.has("text")) {
                            val text = event.getString("text")
                            answer.append(text)
                            delta(text)
                        } else if (!event.optBoolean("done")) continue
                        done = true
                        break
                    }
                }
                // Fails with 502 when input ends or cancellation stops the loop before a final
                // event, or when the answer is only whitespace.
                if (!done || answer.isBlank()) {
                    throw ApiFailure(502, "Yanıt tamamlanamadı. Tekrar deneyebilirsin.")
                }
                if (continuation.isActive) continuation.resume(answer.toString())
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            } finally {
                connection.disconnect()
            }
        }
    }
}
