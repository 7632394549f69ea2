/*
 * Holds the app's whole screen state in one StateFlow and turns user actions into calls to the
 * backend. Most public actions go through work, which runs one action at a time. work raises a
 * busy flag, clears the last error and success message, runs the block in viewModelScope and puts
 * any failure message into the state. fetch loads a tab: it sets the tab and clears detail fields
 * first, then fills rows, the dashboard or tab-specific fields. For the "veli" role,
 * fetchParentLearning and refreshMonitor also keep the chosen student's report and device status
 * current.
 */
package com.mimetro.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeModel(application: Application) : AndroidViewModel(application) {
    /**
     * The session is kept in SessionStore, so it survives restarts; init uses it to decide whether
     * to restore.
     */
    internal val api = NativeApi(SessionStore(application))
    /**
     * The only writable copy of the state. Every change replaces the value, so collectors of state
     * see each step.
     */
    internal val mutable = MutableStateFlow(NativeState())
    val state: StateFlow<NativeState> = mutable.asStateFlow()

    init {
        // Restores only when a session is stored, so a fresh install starts on the empty default
        // state.
        if (api.hasSession()) restoreSession()
    }

    fun restoreSession() = work {
        mutable.value = mutable.value.copy(restoring = true)
        val user = request("/auth/me").getJSONObject("user")
        // Replacing the state would drop the busy flag while this block still runs, so it is set
        // again here. The finally in work clears it. The fresh state also resets restoring.
        mutable.value = NativeState(account = Account.parse(user), busy = true)
        fetch("home")
    }

    // Runs one action at a time; further calls are ignored while busy.
    private fun work(block: suspend () -> Unit) {
        // The flag is set before launch returns, so a second tap in the same frame is already
        // ignored.
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(busy = true, error = null, success = null)
        viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation of viewModelScope is passed on rather than shown to the user as an
                // error.
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(error = error.message)
            } finally {
                // Runs on success, failure and cancellation alike, so a failed action never leaves
                // the screen stuck busy.
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }
    /**
     * Every backend call runs on the IO dispatcher. With no body the method defaults to GET,
     * otherwise to POST. Callers that need PUT pass it explicitly.
     */
    internal suspend fun request(
        path: String,
        body: JSONObject? = null,
        method: String = if (body == null) "GET" else "POST"
    ) = withContext(Dispatchers.IO) { api.request(path, body, method) }

    suspend fun archiveSignal(student: String, device: String, payload: JSONObject): JSONObject {
        // Throws IllegalArgumentException for any other role. This method bypasses work, so the
        // exception reaches the caller and the busy flag is untouched.
        require(mutable.value.account?.role == "veli")
        // JSONObject.put adds the ids to the caller's payload object itself and returns it.
        return request("/parent/archive-link", payload.put("student_user_id", student).put("device_id", device))
    }

    fun login(email: String, password: String, role: String) = work {
        val account = withContext(Dispatchers.IO) { api.login(email, password) }
        // The new state drops anything left from a previous account, and busy is kept true for the
        // rest of the block.
        mutable.value = NativeState(account = account, busy = true)
        fetch("home")
    }

    fun register(values: JSONObject, role: String) = work {
        val response = withContext(Dispatchers.IO) { api.register(values, role) }
        // Without a session the server's message is shown as success; getString throws if it is
        // absent, which work turns into an error.
        if (response.optBoolean("has_session")) {
            val me = request("/auth/me").getJSONObject("user")
            mutable.value = NativeState(account = Account.parse(me), busy = true)
            fetch("home")
        } else {
            mutable.value = mutable.value.copy(success = response.getString("message"))
        }
    }

    fun logout() = work {
        // Unbinds notifications before the server call, so they stop even if the logout request
        // fails.
        StudyNotifications.bind(getApplication<Application>(), null)
        try {
            withContext(Dispatchers.IO) { api.logout() }
        } finally {
            // The state is reset even when api.logout throws. The exception then reaches work,
            // which writes its message onto the fresh empty state.
            mutable.value = NativeState()
        }
    }
    fun dismissDetail() {
        // Ignored while an action runs, so a detail the running action is about to fill is not
        // cleared under it.
        if (!mutable.value.busy) mutable.value = mutable.value.copy(
            error = null, selected = null, editing = null, messages = emptyList(), liveResource = null, quiz = emptyList()
        )
    }
    fun detail(row: JSONObject) { mutable.value = mutable.value.copy(error = null, selected = row) }
    fun edit(row: JSONObject = JSONObject()) { mutable.value = mutable.value.copy(error = null, editing = row) }
    fun cancelEdit() { if (!mutable.value.busy) mutable.value = mutable.value.copy(error = null, editing = null) }
    /**
     * Always reloads from offset zero and discards the rows already shown.
     */
    fun load(tab: String) = work { fetch(tab, append = false) }

    fun openNotificationHomework(id: String) = work {
        // fetch clears selected, so the record is looked up and selected only after loading.
        fetch("homework", append = false)
        val record = mutable.value.rows.firstOrNull { it.text("id") == id }
        // For "veli", a homework of a student other than the chosen one switches the chosen
        // student first, so the report matches the opened record.
        if (mutable.value.account?.role == "veli" && record != null &&
            record.text("user_id") != mutable.value.parentStudentId
        ) fetchParentLearning(record.text("user_id"))
        if (record != null) mutable.value = mutable.value.copy(selected = record)
    }

    private suspend fun fetchParentLearning(preferredId: String?) {
        val account = mutable.value.account ?: return
        if (account.role != "veli") return
        @Suppress("UNCHECKED_CAST")
        val students = mutable.value.dashboard["students"] as? List<JSONObject> ?: emptyList()
        // Example: students with ids a and b; preferredId "b" picks b, preferredId "c" or null
        // picks a, and an empty list gives "".
        val studentId = students.firstOrNull { it.text("id") == preferredId }?.text("id")
            ?: students.firstOrNull()?.text("id").orEmpty()
        // The previous student's report and monitor status are cleared before the request, so they
        // are never shown under the new student.
        mutable.value = mutable.value.copy(
            parentStudentId = studentId, parentLearning = null, parentMonitor = null
        )
        // Nothing to load; the cleared fields stay empty.
        if (studentId.isBlank()) return
        val encoded = java.net.URLEncoder.encode(studentId, "UTF-8")
        val learning = request("/mobile/student-report?student_id=$encoded")
        // Drop the answer if the user or the chosen student changed meanwhile.
        if (mutable.value.account != account || mutable.value.parentStudentId != studentId) return
        mutable.value = mutable.value.copy(parentLearning = learning)
        // The device status is refreshed only after the report is stored for the same student.
        refreshMonitor(studentId)
    }

    fun selectParentStudent(id: String) = work { fetchParentLearning(id) }

    fun refreshParentLearning() = work {
        fetchParentLearning(mutable.value.parentStudentId)
        // Home is not reloaded here, since its dashboard does not depend on the chosen student.
        if (mutable.value.tab != "home") fetch(mutable.value.tab, append = false)
    }

    /**
     * append keeps the current rows. Example: with 20 rows shown, the next page is requested at
     * offset 20 and added after them.
     */
    fun more() = work { fetch(mutable.value.tab, append = true) }

    internal suspend fun fetch(tab: String, append: Boolean = false) {
        // Without an account there is nothing to load, and the call returns silently.
        val account = mutable.value.account ?: return
        // Throws for any tab that is neither a fixed tab nor one of the role's modules. Inside
        // work this becomes an error message.
        require(tab in listOf("home", "explore", "profile") || modulesFor(account.role).any { it.key == tab })
        val previous = if (append) mutable.value.rows else emptyList()
        val offset = previous.size
        // The tab switches and detail views close before any request, so the screen never shows
        // another tab's detail.
        mutable.value = mutable.value.copy(
            tab = tab, rows = previous, selected = null, editing = null,
            messages = emptyList(), liveResource = null, quiz = emptyList()
        )
        var rows = emptyList<JSONObject>()
        var more = false

        when (tab) {
            "home" -> {
                // Each role gets its own dashboard sections; the else branch covers every other
                // role.
                val keys = when (account.role) {
                    "ogrenci" -> listOf("daily_tasks", "homework", "live_classes")
                    "veli" -> listOf("homework", "exam_attempts", "live_classes", "notifications")
                    "ogretmen" -> listOf("courses", "homework", "live_classes")
                    else -> listOf("support_tickets", "courses", "live_classes")
                }
                // Linked maps keep the sections in the order of keys, so the home screen lists
                // them in that order.
                val counts = LinkedHashMap<String, Int>()
                val rowsByCollection = LinkedHashMap<String, List<JSONObject>>()
                for (key in keys) {
                    // Sections are loaded one after another; one failed request aborts the whole
                    // fetch before the dashboard is stored.
                    val response = request("/mobile/records?table=$key")
                    counts[key] = response.optInt("count")
                    rowsByCollection[key] = response.optJSONArray("data").rows()
                }
                if (account.role == "veli") {
                    rowsByCollection["students"] = request("/parent/students").optJSONArray("students").rows()
                }
                mutable.value = mutable.value.copy(dashboard = rowsByCollection, dashboardCounts = counts)
                // Must run after the dashboard is stored, because fetchParentLearning reads its
                // students entry.
                if (account.role == "veli") fetchParentLearning(mutable.value.parentStudentId)
            }
            "explore", "focus", "merakli" -> Unit
            "profile" -> if (account.role == "ogrenci") {
                rows = listOf(request("/learning/profile"))
            }
            "learning" -> {
                val response = request("/learning/catalog")
                mutable.value = mutable.value.copy(learningTrack = response.text("track"))
                rows = response.optJSONArray("units").rows()
            }
            "goals" -> rows = listOf(request("/student/goals").optJSONObject("goal") ?: JSONObject())
            "subscriptions" -> rows = request("/account/packages").optJSONArray("packages").rows()
            "students" -> rows = if (account.role == "veli") {
                request("/parent/students").optJSONArray("students").rows()
            } else request("/mobile/people").optJSONArray("data").rows().filter { it.text("role") == "ogrenci" }
            "users" -> {
                // Only users and the generic tables page by offset and report has_more; every
                // other tab leaves more false.
                val response = request("/mobile/users?offset=$offset")
                rows = response.optJSONArray("data").rows()
                more = response.optBoolean("has_more")
            }
            else -> {
                val response = request("/mobile/records?table=$tab&offset=$offset")
                rows = response.optJSONArray("data").rows()
                more = response.optBoolean("has_more")
            }
        }
        if (account.role == "veli" && tab in listOf("study_sessions", "homework")) {
            fetchParentLearning(mutable.value.parentStudentId)
        }
        // Rows are written once at the end; while requests run, the screen shows only the previous
        // rows.
        mutable.value = mutable.value.copy(rows = previous + rows, hasMore = more)
        // These tabs need the people list as well, presumably for picking a person or showing
        // names.
        if (tab in listOf("homework", "schedule_slots", "conversations", "users")) {
            val people = request("/mobile/people").optJSONArray("data").rows()
            mutable.value = mutable.value.copy(people = people)
        }
    }

    fun save(values: JSONObject) = work {
        val state = mutable.value
        val tab = state.tab
        when {
            tab == "goals" -> request("/student/goals", values, "PUT")
            // Needs an open edit with an id; otherwise the !! or getString throws and work reports
            // the failure.
            tab == "users" -> request("/admin/users/${state.editing!!.getString("id")}", values, "PUT")
            else -> request("/mobile/save", JSONObject()
                .put("table", tab).put("id", state.editing?.text("id").orEmpty()).put("values", values))
        }
        // The reload also closes the edit form. The success message is set afterwards, so it
        // appears only if the reload succeeded too.
        fetch(tab)
        mutable.value = mutable.value.copy(success = "Kaydedildi. Web hesabında da güncel.")
    }

    fun saveLearningTrack(track: String) = work {
        request("/learning/profile", JSONObject().put("track", track))
        fetch("profile")
        mutable.value = mutable.value.copy(success = "Öğrenme rotan web, mobil ve Meraklı için güncellendi.")
    }

    fun action(action: String, row: JSONObject) = work {
        // The table is read before the request, since fetch below may change the tab in the state.
        val table = mutable.value.tab
        request("/mobile/action", JSONObject().put("table", table).put("id", row.getString("id")).put("action", action))
        fetch(table)
        mutable.value = mutable.value.copy(success = "İşlem tamamlandı.")
    }

    fun link(code: String) = work {
        request("/actions/match_parent_to_student", JSONObject().put("p_code", code.trim()))
        fetch("students")
        mutable.value = mutable.value.copy(success = "Öğrenci bağlantısı kuruldu.")
    }

    fun report(student: JSONObject) = work {
        // The old monitor status and error are cleared first, so they never show next to another
        // student's report.
        mutable.value = mutable.value.copy(selectedMonitor = null, monitorError = null)
        val studentId = student.getString("id")
        val encoded = java.net.URLEncoder.encode(studentId, "UTF-8")
        val learning = request("/mobile/student-report?student_id=$encoded")
        if (mutable.value.account?.role != "veli") {
            // The learning entry is a copy made through toString, so the object never contains
            // itself, which would make serializing it recurse.
            mutable.value = mutable.value.copy(selected = learning.put("learning", JSONObject(learning.toString())))
            return@work
        }
        // Report and policy are loaded one after another. A missing policy object becomes null,
        // and put with null removes the key.
        val report = request("/parent/student-report?student_user_id=$encoded")
        val policy = request("/parent/merakli-policy?student_user_id=$encoded")
        mutable.value = mutable.value.copy(selected = report
            .put("policy", policy.optJSONObject("policy"))
            .put("window_controls_allowed", policy.optBoolean("window_controls_allowed"))
            .put("learning", learning))
    }

    /**
     * Guards refreshMonitor against overlapping runs, for example the loop and the refresh button.
     */
    private var refreshingMonitor = false

    /**
     * Runs outside work: it leaves busy and error alone and reports failures only through
     * monitorError.
     */
    suspend fun refreshMonitor(studentId: String) {
        // Only one monitor request runs at a time.
        if (refreshingMonitor || mutable.value.account?.role != "veli") return
        val account = mutable.value.account
        refreshingMonitor = true
        try {
            val status = request("/parent/merakli-monitor?student_user_id=${java.net.URLEncoder.encode(studentId, "UTF-8")}")
            // A response that arrives after the account changed is dropped; finally still clears
            // the guard flag.
            if (mutable.value.account != account) return
            // The status goes to the open report and to the home section independently, so both
            // can update from one request.
            if (mutable.value.selected?.optJSONObject("student")?.text("id") == studentId) {
                mutable.value = mutable.value.copy(selectedMonitor = status, monitorError = null)
            }
            if (mutable.value.parentStudentId == studentId) {
                mutable.value = mutable.value.copy(parentMonitor = status, monitorError = null)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failure after logout or an account switch is not shown.
            if (mutable.value.account == account) {
                mutable.value = mutable.value.copy(
                    selectedMonitor = null,
                    monitorError = "Cihaz durumu alınamadı. Bağlantı yeniden denenecek."
                )
            }
        } finally {
            refreshingMonitor = false
        }
    }

    /** Refreshes the monitor every 15 s for as long as the caller's coroutine runs. */
    suspend fun monitorLoop(studentId: String) {
        // Never returns on its own; it ends only when cancellation is thrown from delay or the
        // request. A turn that overlaps a running refresh is skipped.
        while (true) {
            refreshMonitor(studentId)
            delay(15_000)
        }
    }

    /** The panel's refresh button: reloads the monitor of the student whose report is open. */
    fun parentMonitorAction() {
        val studentId = mutable.value.selected?.optJSONObject("student")?.text("id") ?: return
        // Launched directly, not through work, so the refresh runs even while another action is
        // busy.
        viewModelScope.launch { refreshMonitor(studentId) }
    }

    fun openSession(session: JSONObject) { detail(session) }

    /** Marks the notification read on the server and drops it from the home sections. */
    fun dismissNotice(notice: JSONObject) = work {
        request("/mobile/action", JSONObject().put("table", "notifications").put("id", notice.getString("id")).put("action", "read"))
        // Every dashboard section drops entries with this id, not only notifications.
        // dashboardCounts is left unchanged.
        mutable.value = mutable.value.copy(dashboard = mutable.value.dashboard.mapValues { (_, rows) -> rows.filter { it.text("id") != notice.text("id") } })
    }

    /**
     * Opens a web route of the study site in the browser; the key names the browser window, so the
     * same record reuses it. Only addresses that TrustedUrls accepts are opened.
     */
    fun openWeb(route: String?, key: String) {
        // Routes starting with a slash are joined to the study site's base address; any other
        // string is used as given and must still pass the check below.
        val url = route?.let { if (it.startsWith("/")) "https://studyapp.example$it" else it }
        if (url == null || !TrustedUrls.isTrusted(url)) {
            mutable.value = mutable.value.copy(error = "Bu kayıt için web sayfası açılamıyor.")
            return
        }
        // The Application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
        // start the browser.
        getApplication<Application>().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .putExtra(Browser.EXTRA_APPLICATION_ID, key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Sends a close command with no program.
     */
    fun closeMerakli(studentId: String, device: JSONObject) =
        controlMerakli(studentId, device, "close")

    fun controlMerakli(
        studentId: String,
        device: JSONObject,
        action: String,
        program: JSONObject? = null
    ) = work {
        val command = JSONObject()
            .put("student_user_id", studentId)
            .put("device_id", device.text("device_id"))
            .put("run_id", device.text("run_id"))
            .put("request_id", UUID.randomUUID().toString())
            .put("command_type", action)
        // program_id is sent only when a program is given.
        if (program != null) command.put("program_id", program.text("id"))
        request("/parent/merakli-monitor", command)
        mutable.value = mutable.value.copy(
            success = "Komut gönderildi. Bilgisayarın uygulaması bekleniyor."
        )
        // Refreshes the status at once, so the command's effect shows without waiting for the
        // monitor loop.
        refreshMonitor(studentId)
    }

    fun policy(values: JSONObject) = work {
        // Without an open report the action ends quietly. A report lacking a student object
        // throws, and work shows the error.
        val selected = mutable.value.selected ?: return@work
        val studentId = selected.getJSONObject("student").getString("id")
        val response = request("/parent/merakli-policy", values.put("student_user_id", studentId), "PUT")
        // The new selected object is built from a copy, so the earlier report object is not
        // changed.
        mutable.value = mutable.value.copy(selected = JSONObject(selected.toString())
            .put("policy", response.getJSONObject("policy"))
            .put("window_controls_allowed", response.optBoolean("window_controls_allowed")),
            success = "Meraklı ayarları kaydedildi.")
    }

    fun conversation(row: JSONObject) = work {
        val messages = request("/mobile/records?table=messages&conversation_id=${row.text("id")}")
            .optJSONArray("data").rows().reversed()
        // The conversation is marked read only after its messages loaded.
        request("/mobile/action", JSONObject().put("table", "conversations").put("id", row.getString("id")).put("action", "read"))
        mutable.value = mutable.value.copy(selected = row, messages = messages)
    }

    fun send(peerId: String, text: String, requestId: String) = work {
        val sent = request("/mobile/message", JSONObject().put("peer_id", peerId).put("text", text).put("request_id", requestId))
        val conversations = request("/mobile/records?table=conversations").optJSONArray("data").rows()
        // If the new message created the conversation and it is not yet listed, a minimal one is
        // built from the sent response.
        val conversation = conversations.firstOrNull { it.text("peer_id") == peerId }
            ?: JSONObject().put("id", sent.text("conversation_id")).put("peer_id", peerId)
        val messages = request("/mobile/records?table=messages&conversation_id=${conversation.text("id")}")
            .optJSONArray("data").rows().reversed()
        // The conversation list replaces the current rows, so the screen shows it together with
        // the open thread.
        mutable.value = mutable.value.copy(
            rows = conversations, selected = conversation, messages = messages, success = "Mesaj gönderildi."
        )
    }

    fun join(row: JSONObject) = work {
        val resource = request("/mobile/live-session", JSONObject()
            .put("live_class_id", row.getString("id"))
            .put("client_request_id", java.util.UUID.randomUUID().toString()))["resource"] as JSONObject
        mutable.value = mutable.value.copy(liveResource = resource, success = "Güvenli katılım hazır.")
    }

    fun startQuiz() = work {
        val session = request("/learning/session", JSONObject()
            .put("count", 20)
            .put("mode", "exam")
            .put("request_id", java.util.UUID.randomUUID().toString()))
        // Closing any open detail lets the question list take over the screen.
        mutable.value = mutable.value.copy(error = null, selected = null, quiz = session.optJSONArray("questions").rows())
    }

    fun assign(studentId: String, teacherId: String) = work {
        request("/mobile/assign-teacher", JSONObject().put("student_id", studentId).put("teacher_id", teacherId))
        // Reloads users so the new assignment shows in the list.
        fetch("users")
        mutable.value = mutable.value.copy(success = "Öğretmen ataması güncellendi.")
    }

    fun grantPackage(studentId: String, product: String, cycle: String = "monthly") = work {
        request("/admin/users/$studentId/package", JSONObject()
            .put("product_code", product)
            .put("billing_cycle", cycle), "PUT")
        mutable.value = mutable.value.copy(success = "Öğrencinin paketi güncellendi.")
    }

    fun study(subject: String, minutes: Int, id: String) = work {
        request("/mobile/study", JSONObject().put("subject", subject).put("minutes", minutes).put("request_id", id))
        mutable.value = mutable.value.copy(success = "Çalışman hesabına kaydedildi.")
    }

    fun submitQuiz(answers: Map<String, String>, id: String) = work {
        val response = request("/mobile/quiz-submit", JSONObject()
            .put("request_id", id)
            .put("answers", JSONObject(answers)))
        val result = response.getJSONObject("result")
        // Clears the quiz and opens the result as the selected detail.
        mutable.value = mutable.value.copy(quiz = emptyList(), selected = result, success = "Sonucun hesabına kaydedildi.")
    }
}
