/*
 * Exercises the Meraklı assistant screens and the parent-sharing link under Robolectric, mostly
 * through MainActivity's UI and the requests recorded by the stub server. Some tests also call
 * MerakliMobileModel, LocalTeacher, StudyActivity and the audio helpers directly. The helpers read
 * the activity's MerakliMobileModel, deliver the text-to-speech engine's init callback, answer
 * activity-for-result intents and list the study events posted to the server. Because
 * MerakliDeviceControl is an object whose focus and status flows outlive a test, @After stops it
 * after every test.
 */
package com.mimetro.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.mimetro.stub.StubServer
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** GUIDE jobs 6, 7 and 8: demo Meraklı, the student's Meraklı, sharing with the parent. */
@RunWith(RobolectricTestRunner::class)
class MerakliTest {
    /**
     * FreshApp at order 0 applies before MainActivity is launched by the rule at order 1.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Tests open fresh models with this account, and with a copy under another id, to show that
     * chat history is stored per student id.
     */
    private val ada = Account("u-ogrenci", "Ada Yılmaz", "ogrenci@mimetro.example", "ogrenci", "8")

    @After fun stopLink() = MerakliDeviceControl.stop(app)

    /**
     * Returns the activity-scoped model, the same instance the screen reads.
     */
    private fun model() = ViewModelProvider(compose.activity)[MerakliMobileModel::class.java]
    private fun ask(question: String) { compose.type("Aklındakini yaz", question); compose.tap("Sor") }
    private fun reply() = model().state.value.reply
    /** Robolectric's TextToSpeech never reports its engine ready; this plays that report for the screen's voice. */
    private fun engineReady(turkish: Boolean) = compose.runOnUiThread {
        // A Turkish voice is added only on request, so the screen sees either a Turkish-capable
        // engine or one without; the success callback goes to the last engine created, which has
        // to be the screen's.
        if (turkish) ShadowTextToSpeech.addVoice(Voice("tr-TR-yerel", Locale("tr", "TR"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }
    /**
     * Answers the most recent activity started for result with RESULT_OK and data, as if the user
     * had picked it; throws when nothing was started for result.
     */
    private fun pick(data: Intent) = shadowOf(compose.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }
    /**
     * The event names posted to the study-activity endpoint, in order.
     */
    private fun studyEvents() = requests("POST", "/mobile/study-activity").map { it.getJSONObject("body").getString("event") }
    /** Runs [action] on the main thread the moment a reply is streaming, however fast the stream is. */
    private fun whenStreaming(action: () -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
        // Main.immediate starts the collection at once on the main thread, before the question is
        // sent, so the first streaming state is not missed; first then returns on that state and
        // action runs right away.
        model().state.first { it.busy && it.partial.isNotBlank() }; action()
    }

    /**
     * The demo account answers from its bundled lessons and never calls chat. "devam" and "Devam!"
     * both move one step, and after step 5 the lesson reports completion. "tekrar" restarts at the
     * lesson's top, and "adım adım" lists from step 1. A subject with several topics lists them,
     * and an unknown topic asks the user to sign in.
     */
    @Test fun demoWalksBundledLessonSteps() {
        compose.tap("Test hesabı ile ücretsiz dene")
        compose.await("Aklındakini yaz")
        engineReady(turkish = false)
        ask("Kesirler nedir?")
        compose.await("Kesir, bir bütünün eş parçalarından")
        // The demo speaks through the device voice; without a Turkish one it says so.
        compose.await("Türkçe cihaz sesi hazır değil")
        compose.tap("Tahta")
        compose.await("Kesir, bir bütünün eş parçalarından")
        ask("devam")
        compose.await("2. adım")
        repeat(3) { ask("Devam!") }
        assertTrue(reply().startsWith("5. adım"))
        ask("devam")
        compose.await("Bu konunun kayıtlı adımları tamamlandı")
        ask("tekrar")
        assertTrue(reply().startsWith("Kesirler\n\nKesir, bir bütünün"))
        ask("devam")
        assertTrue(reply().startsWith("2. adım"))
        ask("adım adım")
        assertTrue(reply().startsWith("Kesirler\n\n1. adım"))
        ask("Bitkiler")
        compose.await("birden fazla konu var")
        assertTrue(reply().contains("• Fotosentez") && reply().contains("• Mevsimler"))
        ask("Tarih nedir?")
        compose.await("öğrenci hesabınla giriş yap")
        assertTrue(requests("POST", "/mobile/merakli/chat").isEmpty())
    }

    /**
     * The partial text caught mid-stream must start the reply and be shorter than the final
     * answer, which proves the answer arrived in pieces.
     */
    @Test fun studentAnswerStreamsIsStoppedAndHistoryIsKeptPerStudent() {
        compose.signIn("ogrenci@mimetro.example")
        compose.await("Dersi bitirdim")
        var partial = ""
        whenStreaming { partial = model().state.value.partial }
        ask("Fotosentez nedir?")
        compose.until { !compose.busy() && compose.count("Hazır olduğunda kendi cevabını yaz") > 0 }
        assertTrue(partial.startsWith("Güzel soru!") && partial.length < reply().length)
        // The final event's text is the answer's last piece.
        assertTrue(reply().endsWith("kontrol edelim."))
        // The online answer is read by the cloud voice.
        compose.until { requests("POST", "/mobile/merakli/speech").isNotEmpty() }
        compose.until { !model().state.value.speaking }
        assertEquals(null, model().state.value.error)
        // single() also proves the question made exactly one chat request, and that request asked
        // for a streamed answer.
        assertTrue(requests("POST", "/mobile/merakli/chat").single().getJSONObject("body").getBoolean("stream"))
        compose.tap("Tahta")
        compose.await("«Fotosentez nedir?» üzerine birlikte düşünelim")
        compose.tap("Dersim")
        // The click action is taken from the semantics node beforehand so that whenStreaming can
        // call it directly on the main thread mid-stream, where the rule's synchronized
        // performClick cannot be used.
        val sustur = compose.onNodeWithText("Sustur").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        whenStreaming { sustur() }
        ask("Üçgenlerde açılar")
        compose.await("[Yanıt durduruldu]")
        assertFalse(compose.busy())
        // The history is the student's own and outlives the screen.
        val restarted = MerakliMobileModel(app).apply { open(ada) }
        assertTrue(restarted.state.value.turns.any { it.text == "Fotosentez nedir?" })
        // Opening the same model for another student id drops the first student's turns.
        restarted.open(ada.copy(id = "u-ogrenci2", name = "Can Demir"))
        assertFalse(restarted.state.value.turns.any { it.text == "Fotosentez nedir?" })
        compose.tap("Geçmiş")
        compose.tap("Geçmişi temizle")
        compose.await("Konuşma geçmişi silinsin mi?")
        compose.tap("Temizle")
        // A new model for the same student no longer holds the turn, so clearing removes the
        // stored history, not only what the screen shows.
        compose.until { compose.count("Fotosentez nedir?") == 0 }
        assertFalse(MerakliMobileModel(app).apply { open(ada) }.state.value.turns.any { it.text == "Fotosentez nedir?" })
    }

    /**
     * With checkActivities(true), Robolectric refuses intents that no activity resolves, so the
     * recognizer cannot start and the toast points to the text field. With false the intent
     * starts, and the first recognized phrase is sent as the chat text.
     */
    @Test fun studentAsksByMicrophoneChangesLevelAndHearsLessonBoard() {
        compose.signIn("ogrenci@mimetro.example")
        compose.await("Dersi bitirdim")
        engineReady(turkish = true)
        // Without a speech recognizer on the device, the student is sent to the text field.
        shadowOf(app).checkActivities(true)
        compose.tap("Dinliyorum")
        assertEquals("Sorunu yazı alanına yazabilirsin.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)
        compose.tap("Dinliyorum")
        val recognizer = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.action)
        shadowOf(compose.activity).receiveResult(recognizer, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Fen Bilimleri ödevim")))
        compose.await("Fen Bilimleri ödevim» üzerine")
        assertEquals("Fen Bilimleri ödevim", requests("POST", "/mobile/merakli/chat").single().getJSONObject("body").getString("text"))
        compose.tap("Tahta")
        compose.await("Seviye: 8 · 2 ders")
        compose.tap("Ayarlar")
        // Changing the level from 8 to 5 changes which lessons the board offers.
        compose.type("Yeni seviye", "5")
        compose.tap("Kaydet")
        compose.tap("Tahta")
        compose.await("Seviye: 5 · 2 ders")
        compose.await("Matematik · Kesirler")
        compose.tap("Aç")
        compose.await("Kesir, bir bütünün eş parçalarından")
        // A lesson board is read by the device's Turkish voice, not the cloud voice.
        compose.until { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.any { it.startsWith("Kesirler") } }
        assertTrue(requests("POST", "/mobile/merakli/speech").none { it.getJSONObject("body").getString("text").startsWith("Kesirler") })
        // Resetting the board needs the "Sil" confirmation before it shows as empty.
        compose.tap("Geleni sıfırla")
        compose.tap("Sil")
        compose.await("Tahta boş.")
        compose.tap("Dersi bitirdim ✨")
        compose.await("Hesabım")
        // The lesson's subject differs from the question's, so one study session ends and another starts.
        compose.until { studyEvents() == listOf("start", "end", "start", "end") }
        assertEquals("Matematik", requests("POST", "/mobile/study-activity").last().getJSONObject("body").getString("subject"))
    }

    @Test fun lessonPackImportAddsLessonsAndRejectsInvalidPacks() {
        // Builds a minimal valid unit for track 5; each call returns a new object, so the changes
        // in the bad packs below do not affect one another.
        val unit = { id: String, title: String -> JSONObject().put("id", id).put("title", title).put("subject", "Fen Bilimleri")
            .put("tracks", JSONArray(listOf("5"))).put("summary", "$title özeti").put("steps", JSONArray(listOf("Birinci adım"))) }
        fun pack(vararg units: JSONObject) = JSONObject().put("units", JSONArray(units.toList())).toString()
        // Registers the text as the content stream behind a new content URI, as a file picker
        // would return it.
        fun uri(name: String, text: String) = Uri.parse("content://paket/$name").also { shadowOf(app.contentResolver).registerInputStream(it, text.byteInputStream()) }
        compose.tap("Test hesabı ile ücretsiz dene")
        compose.tap("Ayarlar")
        compose.await("4 kayıtlı ders")
        compose.tap("Ders paketi yükle")
        pick(Intent().setData(uri("iyi", pack(unit("fen-miknatis", "Mıknatıslar")))))
        compose.await("Yerel hafıza · 5 ders")
        compose.await("5 kayıtlı ders")
        compose.tap("Dersim")
        ask("Mıknatıslar nedir?")
        compose.await("Mıknatıslar özeti")
        val stored = File(app.filesDir, "teacher-pack.json").readText()
        // A new model reads the stored pack file and also sees 5 lessons, so the import persisted.
        assertEquals(5, MerakliMobileModel(app).lessons.size)
        // The failures are a missing title, a repeated id inside one pack, and a summary of
        // 1,000,001 "ş", which take two UTF-8 bytes each.
        listOf(
            pack(unit("fen-isik", "Işık").apply { remove("title") }) to "Ders paketinde title alanı eksik veya çok uzun.",
            pack(unit("a", "Ses"), unit("a", "Isı")) to "Aynı pakette tekrarlanan ders kimliği var.",
            pack(unit("b", "Büyük").put("summary", "ş".repeat(1_000_001))) to "Paket en fazla 2 MB olabilir.",
        ).forEachIndexed { i, (text, error) ->
            compose.runOnUiThread { model().importPack(uri("kotu$i", text)) }
            compose.await(error)
            assertEquals(5, model().lessons.size)
            assertEquals(stored, File(app.filesDir, "teacher-pack.json").readText())
        }
    }

    @Test fun sharingLinksDeviceAndCarriesOutParentCommands() {
        // Making the app an active device admin lets the lock and restrict commands take effect
        // later in the test.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(MerakliDeviceControl.admin(app))
        compose.signIn("ogrenci@mimetro.example")
        compose.await("Dersi bitirdim")
        compose.tap("Ayarlar")
        compose.reveal("Veliyle paylaş")
        // Treats the last toggleable node on the settings screen as the sharing switch, scrolls it
        // into view and clicks it.
        val switch = { compose.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }.apply { performScrollTo() }.performClick() }
        // Sharing needs the notification permission; refused, the link stays off.
        switch()
        val asked = shadowOf(compose.activity).lastRequestedPermission
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        compose.until { ShadowToast.getTextOfLatestToast() == "Veli bağlantısı için bildirim izni gerekli." }
        assertFalse(MerakliDeviceControl.enabled(app, "u-ogrenci"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        switch()
        compose.await("Velinle paylaşılıyor")
        assertTrue(MerakliDeviceControl.enabled(app, "u-ogrenci"))
        val parent = NativeApi().apply { login("veli@mimetro.example", PASSWORD) }
        // The device id saved in the merakli_control preferences is the one the parent sees in the
        // device list.
        val device = app.getSharedPreferences("merakli_control", Context.MODE_PRIVATE).getString("device", null)
        // Re-queries the parent's device list on every call; single throws unless this device
        // appears exactly once.
        val devices = { parent.request("/mobile/control/devices?student_id=u-ogrenci").getJSONArray("devices").rows().single { it.text("device_id") == device } }
        assertTrue(devices().getBoolean("online"))
        for (command in listOf(JSONObject().put("type", "focus").put("enabled", true), JSONObject().put("type", "lock"),
                JSONObject().put("type", "restrict").put("package", "com.oyun").put("enabled", true)))
            parent.request("/mobile/control/command", command.put("student_id", "u-ogrenci").put("device_id", device))
        // Turning sharing off sends a report with sharing false, after which the parent sees the
        // device offline.
        switch()
        compose.await("Veli bağlantısı kapalı.")
        compose.until { requests("POST", "/mobile/control/report").any { !it.getJSONObject("body").getBoolean("sharing") } }
        assertFalse(devices().getBoolean("online"))
        assertFalse(MerakliDeviceControl.enabled(app, "u-ogrenci"))
        // Switched on again, the link's first report brings the parent's commands, and each is carried out.
        switch()
        // All three commands queued while the link was off reach the status "uygulandı"; the focus
        // flag, the keyguard lock and the blocked-package set then show their effects.
        compose.until { StubServer.commands().rows().filter { it.text("device_id") == device }.map { it.text("status") } == List(3) { "uygulandı" } }
        assertTrue(MerakliDeviceControl.focus.value)
        assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
        assertEquals(setOf("com.oyun"), app.getSharedPreferences("merakli_control", Context.MODE_PRIVATE).getStringSet("blocked", null))
        compose.tap("Dersi bitirdim ✨")
        // Signing out ends the link and turns focus mode off.
        compose.tap("Çıkış yap")
        compose.await("Meraklı’ya giriş yap")
        compose.until { MerakliDeviceControl.status.value == "Veli bağlantısı kapalı." }
        assertFalse(MerakliDeviceControl.focus.value)
    }

    @Test fun lessonPackRulesAndLessonSearch() {
        val unit = JSONObject().put("id", "x").put("title", "Kesirler").put("subject", "Matematik").put("tracks", JSONArray(listOf("5")))
            .put("summary", "Pay ve payda").put("steps", JSONArray(listOf("Adım")))
        // Each call edits a fresh copy of the unit parsed from its JSON text, and returns null
        // when the pack validates or the exception's message when it does not.
        fun error(change: JSONObject.() -> Unit) = runCatching { LocalTeacher.validatePack(JSONObject().put("units", JSONArray(listOf(JSONObject(unit.toString()).apply(change)))).toString()) }.exceptionOrNull()?.message
        assertEquals(null, error {})
        assertEquals("Geçersiz sınıf veya sınav seviyesi.", error { put("tracks", JSONArray(listOf("13"))) })
        assertEquals("Anlatım adımları eksik.", error { remove("steps") })
        assertEquals("Ders paketinde id alanı eksik veya çok uzun.", error { put("id", " ") })
        assertEquals("Paket 1–2000 ders içermeli.", runCatching { LocalTeacher.validatePack("""{"units": []}""") }.exceptionOrNull()?.message)
        // Each "ğ" takes two bytes in UTF-8, so this summary alone is 2,000,000 bytes.
        assertEquals("Ders paketi en fazla 2 MB olabilir.", error { put("summary", "ğ".repeat(1_000_000)) })
        val teacher = LocalTeacher(listOf(unit))
        // The title's word in the question finds the lesson only for its own track "5"; track "8"
        // finds nothing, and an empty track finds nothing for either question.
        assertEquals(listOf("Kesirler"), teacher.find("Kesir nedir?", "5").map { it.title })
        assertTrue(teacher.find("Kesir nedir?", "8").isEmpty())
        assertTrue(teacher.find("3/4 kesir", "").isEmpty())
        assertTrue(teacher.find("Bana anlat lütfen", "").isEmpty())
    }

    @Test fun cloudVoiceChunksAndAudioRules() {
        // 300 words of 6 letters with 299 spaces make 2099 characters. Every chunk must be at most
        // 1000 characters with no leading space, and joining the chunks with single spaces must
        // give the input back, so the splits fall only on spaces.
        val words = List(300) { "kelime" }.joinToString(" ")
        assertTrue(cloudSpeechChunks(words).all { it.length <= 1000 && !it.startsWith(" ") } && cloudSpeechChunks(words).joinToString(" ") == words)
        assertTrue(cloudSpeechChunks("   ").isEmpty())
        fun fails(mime: String, raw: ByteArray) = runCatching { decodeTeacherPcm(mime, raw) }.exceptionOrNull()?.message
        // Raw 16-bit audio at 24000 Hz is accepted. Other rates or formats, or a raw body of 3
        // bytes, are refused.
        assertEquals(4, decodeTeacherPcm("audio/L16;rate=24000", ByteArray(4)).size)
        assertEquals("Desteklenmeyen ses hızı.", fails("audio/L16;rate=16000", ByteArray(4)))
        assertEquals("Desteklenmeyen ses biçimi.", fails("audio/mpeg", ByteArray(4)))
        assertTrue(fails("audio/pcm", ByteArray(3)) != null)
        // A 44-byte WAV header plus 4 data bytes gives 48 bytes, with a RIFF size of 48 − 8 = 40.
        // The header describes PCM, mono, 24000 Hz, 48000 bytes per second (24000 × 2), block
        // align 2 and 16 bits.
        val wav = java.nio.ByteBuffer.allocate(48).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(40).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(24_000).putInt(48_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(4).putInt(7).array()
        assertEquals(4, decodeTeacherPcm("audio/wav", wav).size)
        // Byte 24 is the low byte of the sample rate: 24000 is 0x5DC0, and setting that byte to
        // 0x40 makes 0x5D40 = 23872 Hz, which is refused.
        assertTrue(fails("audio/wav", wav.copyOf().also { it[24] = 0x40 }) != null)
    }

    @Test fun studyActivityReachesServerAndKeepsItsQueue() {
        NativeApi(SessionStore(app)).login("ogrenci@mimetro.example", PASSWORD)
        val study = StudyActivity(app, "u-ogrenci")
        study.start("Matematik çalışıyorum")
        // Reflection calls the private enqueue to add a heartbeat between the two sessions.
        StudyActivity::class.java.getDeclaredMethod("enqueue", String::class.java).apply { isAccessible = true }.invoke(study, "heartbeat")
        // A new subject ends the running session before starting another, which gives start,
        // heartbeat, end, start, end; the subject "Fen Bilimleri" is taken from "Fen Bilimleri
        // deneyi".
        study.start("Fen Bilimleri deneyi")
        study.finish()
        compose.until { studyEvents().size == 5 }
        assertEquals(listOf("start", "heartbeat", "end", "start", "end"), studyEvents())
        assertEquals("Fen Bilimleri", requests("POST", "/mobile/study-activity").last().getJSONObject("body").getString("subject"))
        StudyActivity(app, "demo").start("Matematik")
        // A failed send keeps the queue for the next event; a refused session (401) drops it.
        val queue = { app.getSharedPreferences("study_activity", Context.MODE_PRIVATE).getString("queue_s1", "[]")!! }
        var failure: Exception = java.io.IOException("ağ yok")
        // This instance's sender throws whatever failure currently holds, first a network
        // IOException and then a 401.
        val offline = StudyActivity(app, "s1") { throw failure }
        offline.start("Tarih")
        compose.until { JSONArray(queue()).length() == 1 }
        failure = ApiFailure(401, "Oturum bulunamadı.")
        offline.finish()
        compose.until { JSONArray(queue()).length() == 0 }
        // Still 5 events on the server: neither the demo start nor the offline instance posted
        // through it.
        assertEquals(5, studyEvents().size)
    }
}
