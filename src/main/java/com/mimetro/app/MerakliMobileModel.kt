/*
 * Runs a tutoring screen: it loads bundled lessons plus an imported lesson pack, answers each
 * message from the active lesson's steps or a lesson lookup when it can, and otherwise streams a
 * reply from the online chat into a StateFlow the UI observes. A chat reply carries the generation
 * number taken when it started, and stopReply bumps that number so late results are dropped. Turns
 * are capped at 60, saved per student in SharedPreferences and mirrored into MerakliDeviceControl.
 * Speech uses the device voice for local lessons and the demo student, and the cloud voice
 * otherwise; it is deferred while the screen is in the background.
 */
package com.mimetro.app

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MerakliMobileModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(MerakliMobileState())
    val state = mutable.asStateFlow()
    /**
     * Read on the constructing thread; the units array of the asset becomes a list of unit objects
     * that each carry an "id".
     */
    private val bundled = application.assets.open("merakli-lessons.json")
        .bufferedReader().use { JSONObject(it.readText()).optJSONArray("units").rows() }
    /**
     * Lives in the app's private files directory and is replaced only through AtomicFile in
     * importPack.
     */
    private val packFile = File(application.filesDir, "teacher-pack.json")
    // Bundled lessons merged with the imported pack; later entries with the same id win.
    var lessons by mutableStateOf(
        (bundled + runCatching { LocalTeacher.validatePack(packFile.readText()) }.getOrElse { emptyList() })
            .associateBy { it.getString("id") }.values.toList()
    ); private set
    private var teacher = LocalTeacher(lessons)

    /**
     * Reads the chosen document off the main thread, merges it with the saved pack, persists the
     * merge, and then swaps the lesson set. Any failure, including an unopenable URI or a pack
     * that fails validation, becomes the error in state, while cancellation is rethrown.
     */
    fun importPack(uri: Uri) {
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    val bytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(8192)
                        while (true) {
                            val read = input.read(chunk)
                            if (read < 0) break
                            // Checked before the chunk is written, so reading stops as soon as the
                            // total would pass 2,000,000 bytes; for example, 1,995,000 buffered
                            // plus a full 8192-byte chunk fails.
                            require(buffer.size() + read <= 2_000_000) { "Paket en fazla 2 MB olabilir." }
                            buffer.write(chunk, 0, read)
                        }
                        buffer.toByteArray()
                    } ?: error("Dosya açılamadı.")
                    require(bytes.size <= 2_000_000) { "Paket en fazla 2 MB olabilir." }
                    val imported = LocalTeacher.validatePack(bytes.toString(Charsets.UTF_8))
                    val existing = runCatching { LocalTeacher.validatePack(packFile.readText()) }.getOrElse { emptyList() }
                    // Imported units come after the existing ones, so an imported unit replaces a
                    // saved unit with the same id.
                    val merged = (existing + imported).associateBy { it.getString("id") }.values.toList()
                    val packText = JSONObject().put("units", JSONArray(merged)).toString()
                    // Re-validates the exact text about to be written, so a pack that would not
                    // load at startup is never stored.
                    LocalTeacher.validatePack(packText)
                    val atomic = AtomicFile(packFile)
                    val output = atomic.startWrite()
                    try {
                        output.write(packText.toByteArray())
                        // finishWrite commits the whole file at once, and failWrite discards the
                        // new contents, so the previous pack survives a failed write.
                        atomic.finishWrite(output)
                    } catch (error: Exception) { atomic.failWrite(output); throw error }
                    (bundled + merged).associateBy { it.getString("id") }.values.toList()
                }
                // Runs back on the main thread; the old reply is stopped and the active lesson is
                // dropped because it came from the previous lesson set.
                stopReply(); lessons = updated; teacher = LocalTeacher(updated); activeLesson = null
                mutable.value = mutable.value.copy(label = "Yerel hafıza · ${lessons.size} ders", error = null)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.value = mutable.value.copy(error = error.message ?: "Paket yüklenemedi.")
            }
        }
    }

    /**
     * Grade digits used to filter the lesson lookup in ask.
     */
    private var track = ""
    private var activeLesson: LocalLesson? = null
    /**
     * Zero-based index into activeLesson.steps that the "devam" command advances.
     */
    private var step = 0
    private var student = ""
    /**
     * True while the board shows local lesson text, which routes speech to the device voice.
     */
    private var boardLocal = false
    /**
     * A chat answer that finished while in the background; setForeground speaks it once.
     */
    private var pendingSpeech: String? = null
    private var foreground = true
    private val localVoice = LocalTeacherVoice(application, { mutable.value = mutable.value.copy(speaking = it) }, ::voiceUnavailable)
    private val cloudVoice = CloudTeacherVoice(application, viewModelScope, { mutable.value = mutable.value.copy(speaking = it) }, { mutable.value = mutable.value.copy(error = it) })
    private val memory = application.getSharedPreferences("merakli_learning", Context.MODE_PRIVATE)
    private var chatJob: Job? = null
    private var study: StudyActivity? = null
    // Bumped on every stop so late stream callbacks of an older reply are ignored.
    private var chatGeneration = 0

    private fun voiceUnavailable() {
        mutable.value = mutable.value.copy(error = "Türkçe cihaz sesi hazır değil. Ayarlar → Türkçe çevrimdışı ses ayarlarından ses paketini yükle. Yazılı yanıtı kullanabilirsin.")
    }

    /**
     * Switching to a different track drops the active lesson so a lesson from another grade is not
     * continued.
     */
    fun setTrack(value: String) { if (track != value) { activeLesson = null; step = 0 }; track = value }

    /**
     * stopReply runs first, so any streamed partial is saved as its own turn before the local
     * answer is appended.
     */
    private fun localReply(text: String, speech: Boolean) {
        stopReply(); boardLocal = true
        study?.start(MerakliDeviceControl.topic.ifBlank { "Yerel ders" })
        mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("model", text)).takeLast(60), label = "Cihazdaki ders hafızası", error = null, reply = text)
        save(); if (speech) speak(text)
    }

    fun finishLesson() { study?.finish(); stopReply() }

    /**
     * The generation is bumped before anything else so stream callbacks already queued see a
     * mismatch. A blank partial adds no turn, and a non-blank one is kept with a stop marker.
     */
    fun stopReply() {
        chatGeneration += 1
        chatJob?.cancel(); chatJob = null; pendingSpeech = null; stopAudio()
        val old = mutable.value.partial
        mutable.value = mutable.value.copy(busy = false, partial = "",
            turns = if (old.isBlank()) mutable.value.turns else (mutable.value.turns + MerakliTurn("model", old + "\n[Yanıt durduruldu]")).takeLast(60))
        save()
    }

    fun open(account: Account?) {
        // A null account means the demo student; reopening the same student returns early and
        // keeps the conversation.
        val next = account?.id ?: "demo"; if (next == student) return
        stopReply(); study?.finish(); student = next; activeLesson = null; step = 0
        // Takes the first run of digits in the grade, e.g. "7. sınıf" gives "7"; with no digits
        // the track is empty.
        track = Regex("\\d+").find(account?.grade.orEmpty())?.value.orEmpty()
        study = if (account?.role == "ogrenci") StudyActivity(getApplication(), next) else null
        MerakliDeviceControl.topic = ""; MerakliDeviceControl.conversation = JSONArray()
        // Corrupt saved JSON falls back to an empty history rather than failing.
        val loaded = try { JSONArray(memory.getString(next, "[]")) } catch (error: Exception) { JSONArray() }
        MerakliDeviceControl.conversation = loaded
        val restored = loaded.rows().map { MerakliTurn(it.text("role"), it.text("text")) }.takeLast(60)
        // A greeting using the first word of the name is shown only when nothing was restored.
        mutable.value = MerakliMobileState(turns = restored.ifEmpty { listOf(MerakliTurn("model", "Merhaba ${account?.name?.substringBefore(' ') ?: "arkadaşım"}! Hadi birlikte çalışalım. Önce konuyu keşfedeceğiz, ardından küçük bir alıştırma yapacağız.")) })
    }

    /**
     * Applies the same 60-turn cap to the shared conversation and to the preferences entry; apply
     * writes asynchronously.
     */
    private fun save() {
        val compact = mutable.value.turns.takeLast(60)
        MerakliDeviceControl.conversation = JSONArray(compact.map { JSONObject().put("role", it.role).put("text", it.text) })
        memory.edit().putString(student, JSONArray(mutable.value.turns.takeLast(60).map { JSONObject().put("role", it.role).put("text", it.text) }).toString()).apply()
    }

    /**
     * Puts the unit on the board as title, summary and numbered steps (steps ["a", "b"] give "1.
     * a" and "2. b" on separate lines) without adding a turn.
     */
    fun lesson(unit: JSONObject, voice: Boolean = false) {
        stopReply(); activeLesson = LocalTeacher.parse(unit); step = 0; boardLocal = true
        val steps = unit.optJSONArray("steps") ?: JSONArray()
        val text = "${unit.text("title")}\n\n${unit.text("summary")}\n\n${(0 until steps.length()).joinToString("\n") { "${it + 1}. ${steps.optString(it)}" }}"
        MerakliDeviceControl.topic = "${unit.text("subject")} · ${unit.text("title")}"
        study?.start(MerakliDeviceControl.topic, unit.text("subject"))
        mutable.value = mutable.value.copy(label = "Cihazdaki ders hafızası", error = null, reply = text)
        if (voice) speak(text)
    }

    fun ask(text: String, voice: Boolean) {
        if (text.isBlank()) return
        // Normalized and stripped of trailing periods, exclamation marks and question marks so
        // typed commands match the lists below.
        val normalized = LocalTeacher.normalize(text.trim()).trimEnd('.', '!', '?')
        val local = activeLesson?.let { lesson ->
            when {
                normalized in listOf("devam", "sonraki adim", "sonraki", "devam et") -> {
                    step += 1
                    // With 3 steps, "devam" at step 2 moves to 3, which is not below the size, so
                    // the completion message is shown.
                    if (step < lesson.steps.size) "${step + 1}. adım\n\n${lesson.steps[step]}"
                    else "Bu konunun kayıtlı adımları tamamlandı. Tekrar etmek için ‘baştan anlat’ yazabilir veya yeni bir konu seçebilirsin."
                }
                normalized in listOf("tekrar", "bastan anlat", "tekrar anlat") -> { step = 0; lesson.board() }
                normalized in listOf("adim adim", "adim adim anlat") -> { step = 0; "${lesson.title}\n\n1. adım\n\n${lesson.steps.first()}\n\nSonraki adım için ‘devam’ yaz." }
                else -> null
            }
        } ?: run {
            // The lesson lookup runs only for the demo student; signed-in students reach the
            // online chat unless a lesson command matched.
            val matches = if (student == "demo") teacher.find(text, track) else emptyList()
            when {
                matches.isEmpty() -> null
                matches.size > 1 -> "Cihazında bu soruyla ilişkili birden fazla konu var. Konu adını yazarak seçebilirsin:\n\n${matches.joinToString("\n") { "• ${it.title}" }}"
                else -> { activeLesson = matches.first(); step = 0; MerakliDeviceControl.topic = "${matches.first().subject} · ${matches.first().title}"; matches.first().board() }
            }
        }
        if (local != null) {
            study?.start(MerakliDeviceControl.topic, activeLesson?.subject.orEmpty())
            stopReply()
            mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("user", text.take(4000))).takeLast(60))
            localReply(local, voice); return
        }
        // The demo student gets no network call, only an error prompting sign-in.
        if (student == "demo") {
            mutable.value = mutable.value.copy(error = "Konu anlatımlarını giriş yapmadan inceleyebilirsin. Merakl\u0131 ile konuşmak için öğrenci hesabınla giriş yap.")
            return
        }
        // The generation is read after stopReply has bumped it, so it identifies this request.
        stopReply(); val generation = chatGeneration; boardLocal = false; activeLesson = null
        MerakliDeviceControl.topic = studySubjectFromText(text).ifBlank { "Merakl\u0131 ile çalışma" }
        study?.start(MerakliDeviceControl.topic.ifBlank { "Merakl\u0131 ile çalışma" })
        // Taken before the new user turn is added, so the history sent holds the eight earlier
        // turns, each cut to 1800 characters.
        val recent = mutable.value.turns.takeLast(8)
        mutable.value = mutable.value.copy(busy = true, error = null, label = "Çevrimiçi yapay zekâ öğretmeni",
            turns = (mutable.value.turns + MerakliTurn("user", text.take(4000))).takeLast(60))
        save()
        chatJob = viewModelScope.launch {
            try {
                val payload = JSONObject().put("text", text.take(4000)).put("quick_reply", true)
                    .put("history", JSONArray(recent.map { JSONObject().put("role", it.role).put("text", it.text.take(1800)) }))
                val answer = MerakliStream.chat(SessionStore(getApplication()), payload) { delta ->
                    viewModelScope.launch { if (generation == chatGeneration && mutable.value.busy) mutable.value = mutable.value.copy(partial = mutable.value.partial + delta) }
                }
                if (generation != chatGeneration) return@launch
                mutable.value = mutable.value.copy(busy = false, partial = "", reply = answer,
                    turns = (mutable.value.turns + MerakliTurn("model", answer)).takeLast(60))
                // An answer that arrives in the background is held in pendingSpeech instead of
                // being spoken.
                save(); if (voice) if (foreground) speak(answer) else pendingSpeech = answer
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (generation != chatGeneration) return@launch
                mutable.value = mutable.value.copy(busy = false, error = error.message ?: "Bağlantı kurulamadı. Konu anlatımlarıyla devam edebilirsin.")
            }
        }
    }

    fun setForeground(value: Boolean) {
        study?.visibility(value); foreground = value
        // Going to the background silences audio, and returning speaks any held answer once.
        if (!value) stopAudio() else pendingSpeech?.also { pendingSpeech = null; speak(it) }
    }

    /**
     * Does nothing in the background; a false result from the device voice shows the
     * voice-unavailable error.
     */
    fun speak(text: String) { if (!foreground) return; stopAudio()
        if (boardLocal || student == "demo" || student.isBlank()) {
            if (!localVoice.enqueue(text)) voiceUnavailable()
        } else cloudVoice.speak(text)
    }
    fun stopAudio() { cloudVoice.stop(); localVoice.stop(); mutable.value = mutable.value.copy(speaking = false, progress = 0f) }
    /** The reset dialog's confirm: the board is emptied, and the lesson on it and its narration end. */
    fun eraseBoard() { stopAudio(); activeLesson = null; step = 0; mutable.value = mutable.value.copy(reply = "") }
    /**
     * Deletes the saved conversation for the current student and empties the student, so the next
     * open reloads even for the same account.
     */
    fun clear() { study?.finish(); pendingSpeech = null; stopAudio(); chatJob?.cancel(); memory.edit().remove(student).apply(); student = ""; mutable.value = MerakliMobileState() }
    /**
     * Also closes the device voice, which is not done elsewhere.
     */
    override fun onCleared() { chatJob?.cancel(); study?.finish(); stopAudio(); localVoice.close(); super.onCleared() }
}
