/*
 * Reports study sessions for a student through a persistent event queue. start opens a session, or
 * ends it and opens a new one when the subject changes, and sends a heartbeat every 30 seconds.
 * Going invisible schedules finish after 90 seconds, and becoming visible again cancels that. All
 * state changes are synchronized on the instance. Events are appended to a per-student JSON queue
 * in SharedPreferences and sent in order on a single worker thread.
 */
package com.mimetro.app

import android.content.Context
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class StudyActivity(
    context: Context,
    private val student: String,
    private val transport: (JSONObject) -> JSONObject = {
        NativeApi(SessionStore(context)).request("/mobile/study-activity", it)
    },
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("study_activity", Context.MODE_PRIVATE)
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val executor = Executors.newSingleThreadExecutor()
    // The device id is generated once and then persisted, so it stays stable across instances.
    private val device = prefs.getString("device", null) ?: UUID.randomUUID()
        .toString()
        .also { prefs.edit().putString("device", it).commit() }
    private var session: String? = null
    private var topic = ""
    private var subject = ""
    private var beat: Job? = null
    private var endJob: Job? = null

    @Synchronized
    fun start(value: String, lessonSubject: String = "") {
        // No events are recorded for a blank student or the "demo" student.
        if (student.isBlank() || student == "demo") return
        endJob?.cancel()
        endJob = null
        // An explicit lesson subject wins; otherwise the subject is inferred from the text,
        // possibly as an empty string.
        val nextSubject = lessonSubject.ifBlank { studySubjectFromText(value) }
        // A blank old or new subject never forces a new session, so only a real change between two
        // known subjects does.
        if (
            session != null &&
            nextSubject.isNotBlank() &&
            subject.isNotBlank() &&
            nextSubject != subject
        ) {
            // "end" is queued while session still holds the old id, because enqueue reads it.
            enqueue("end")
            session = null
            beat?.cancel()
            beat = null
        }
        topic = value
        subject = nextSubject
        // An open session keeps its id; only topic and subject are updated for later events.
        if (session != null) return
        session = UUID.randomUUID().toString()
        enqueue("start")
        beat = worker.launch {
            while (isActive) {
                delay(30_000)
                // Locks the activity rather than the coroutine scope, matching the @Synchronized
                // methods.
                synchronized(this@StudyActivity) { enqueue("heartbeat") }
            }
        }
    }

    @Synchronized
    fun visibility(visible: Boolean) {
        endJob?.cancel()
        endJob = null
        if (visible || session == null) return
        endJob = worker.launch {
            delay(90_000)
            finish()
        }
    }

    @Synchronized
    fun finish() {
        endJob?.cancel()
        endJob = null
        beat?.cancel()
        beat = null
        if (session == null) return
        enqueue("end")
        session = null
    }

    @Synchronized
    private fun enqueue(event: String) {
        // The session id and body are captured now, so later state changes do not alter an already
        // queued event.
        val currentSession = session ?: return
        val body = JSONObject()
            .put("session_id", currentSession)
            .put("event", event)
            .put("device_id", device)
            .put("student_id", student)
            .put("subject", subject)
            .put("topic", topic)
            .put("queued_at", System.currentTimeMillis() / 1_000)
        // The single-thread executor serializes queue reads, writes and sends, so events leave in
        // the order they were queued.
        executor.execute {
            val queueName = "queue_$student"
            val queue = runCatching {
                JSONArray(prefs.getString(queueName, "[]"))
            }.getOrElse { JSONArray() }
                .rows()
                .toMutableList()
            // Only one pending heartbeat per session is kept.
            if (!(event == "heartbeat" && queue.any {
                    it.text("event") == "heartbeat" && it.text("session_id") == currentSession
                })
            ) {
                queue += body
            }
            // The queue is persisted before sending, so unsent events survive and are retried when
            // the next event is enqueued.
            prefs.edit().putString(queueName, JSONArray(queue).toString()).commit()
            while (queue.isNotEmpty()) {
                val next = queue.first()
                // Events older than 30 minutes are dropped unsent.
                if (System.currentTimeMillis() / 1_000 - next.optLong("queued_at") > 1_800) {
                    queue.removeAt(0)
                    prefs.edit().putString(queueName, JSONArray(queue).toString()).commit()
                    continue
                }
                try {
                    transport(next)
                    queue.removeAt(0)
                    prefs.edit().putString(queueName, JSONArray(queue).toString()).commit()
                } catch (exception: Exception) {
                    // 401 and 403 discard the whole queue. Any other failure stops sending and
                    // keeps the queue for the next attempt.
                    if (exception is ApiFailure && exception.status in listOf(401, 403)) {
                        queue.clear()
                        prefs.edit().putString(queueName, JSONArray(queue).toString()).commit()
                    }
                    break
                }
            }
        }
    }
}

/**
 * Returns the first subject in list order whose normalized name appears in the normalized text
 * with no a–z letter on either side, or an empty string if none matches.
 */
internal fun studySubjectFromText(text: String): String {
    val normalized = LocalTeacher.normalize(text)
    return listOf(
        "Türk Dili ve Edebiyatı",
        "Sosyal Bilgiler",
        "Hayat Bilgisi",
        "Fen Bilimleri",
        "Matematik",
        "Türkçe",
        "İngilizce",
        "Fizik",
        "Kimya",
        "Biyoloji",
        "Tarih",
        "Coğrafya",
    ).firstOrNull { subject ->
        Regex("(?<![a-z])${Regex.escape(LocalTeacher.normalize(subject))}(?![a-z])")
            .containsMatchIn(normalized)
    }.orEmpty()
}
