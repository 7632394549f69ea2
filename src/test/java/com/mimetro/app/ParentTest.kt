/*
 * Walks the parent's screens in MainActivity against StubServer: home, the child's panel, desktop
 * computers and closing a program, the archive WebView bridge, a child's phone with its commands,
 * and the report and study settings. It also checks the sorting, grouping and label helpers
 * directly. Most tests reach the panel through home() and then panel(). They assert both on the
 * shown text and on the requests and bodies that StubServer recorded, read through requests and
 * lastBody. Some expected durations come from the stub's live student report, fetched through a
 * separate NativeApi login, rather than from fixed numbers. The default time zone is changed
 * before each test and restored after it.
 */
package com.mimetro.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.mimetro.stub.StubServer
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** GUIDE jobs 19-22: the parent's home, a child's panel, computers, mobile devices, report and study settings. */
@RunWith(RobolectricTestRunner::class)
class ParentTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Captured when the test instance is built, so that back() can restore the JVM default after
     * each test.
     */
    private val zone = TimeZone.getDefault()

    // The phone is in Turkey, as the server's days are.
    @Before fun turkey() = TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"))
    /**
     * Without this, the zone set by turkey() would stay in force for every later test in the same
     * JVM.
     */
    @After fun back() = TimeZone.setDefault(zone)

    private fun home() {
        compose.signIn("veli@mimetro.example")
        compose.await("Ada Yılmaz’nin")
    }

    /** The child's panel (ParentMonitorPanel), opened from the live status card of home. */
    private fun panel() {
        // Builds on home(): from the live status card it opens the panel and waits for its
        // app-choice prompt.
        home()
        compose.tap("Öğrenci panelini aç →")
        compose.await("Hangi Meraklı’yı görmek istersiniz?")
    }


    @Test fun homeShowsChildStudyHomeworkAndDismissesNotice() {
        home()
        // The live status is the child's online computer; the metrics are the server's measured time.
        compose.reveal("● Ders durumu güncel")
        // The expected durations are fetched from the stub with a separate login, so the
        // assertions follow whatever values the stub reports.
        val report = NativeApi().apply { login("veli@mimetro.example", PASSWORD) }.request("/mobile/student-report?student_id=u-ogrenci")
        compose.reveal("BU HAFTA")
        // The metrics row must contain both labels, formatted by durationLabel from the report's
        // today_seconds and week_seconds and joined with " | ", in the shown text.
        compose.until { compose.shown().contains("BUGÜN | ${durationLabel(report.optLong("today_seconds"))} | BU HAFTA | ${durationLabel(report.optLong("week_seconds"))}") }
        compose.reveal("Ada Yılmaz için yeni ödev")
        assertEquals(1, compose.count("Ada Yılmaz Matematik dersine başladı"))
        // The "Ödev" filter keeps only homework notices.
        compose.tap("Ödev")
        // After the homework filter, the lesson notice must disappear. The "Tümü" tap below brings
        // it back.
        compose.until { compose.count("Ada Yılmaz Matematik dersine başladı") == 0 }
        compose.tap("Tümü")
        compose.reveal("Ada Yılmaz Matematik dersine başladı")
        compose.tap("Kapat")
        // Closing one of the two notices must leave exactly one of them. The server must also
        // receive a POST /mobile/action whose action is read.
        compose.waitUntil(10_000) { compose.count("Ada Yılmaz Matematik dersine başladı") + compose.count("Ada Yılmaz için yeni ödev") == 1 }
        assertEquals("read", lastBody("POST", "/mobile/action").getString("action"))
        // Recent sessions, newest first: yesterday's paragraph before the one of three days ago.
        compose.reveal("Karekök")
        // A missing "Paragraf" gives indexOf -1, and a missing "Karekök" gives an empty range, so
        // either absence fails as surely as the wrong order.
        compose.shown().let { assertTrue(it.indexOf("Paragraf") in 0 until it.indexOf("Karekök")) }
        // The sessions tab: this week's total; a session opens its page of the study site.
        compose.tap("Çalışmalar")
        compose.reveal("Bu haftaki çalışma")
        // substring = false requires a node whose whole text equals the week label.
        compose.until { compose.count(durationLabel(report.optLong("week_seconds")), substring = false) > 0 }
        compose.tap("Basınç")
        // Tapping a session must start an activity whose data URI lies under the study site's
        // sessions path. The !! makes the test fail if no activity was started.
        assertTrue(shadowOf(compose.activity.application).nextStartedActivity.dataString!!.startsWith("https://studyapp.example/calismalar/"))
        compose.tap("Ödevler")
        // The counts of pending and completed homework come from the stub's data. Each list shows
        // only the homework of its own status, which the zero counts check in both directions.
        compose.await("Bekleyen 2")
        compose.await("Tamamlanan 1")
        compose.await("Üslü sayılar testi")
        assertEquals(0, compose.count("Paragraf çalışması"))
        compose.tap("Tamamlanan 1")
        compose.await("Paragraf çalışması")
        assertEquals(0, compose.count("Üslü sayılar testi"))
    }

    @Test fun linkChildByCodeThenPickIt() {
        home()
        compose.tap("Yeni öğrenci bağla")
        // An unknown code must first bring the server's not-found message, with the form still
        // reachable.
        compose.type("Bağlantı kodu", "MT-YOK1")
        compose.tap("Bağla")
        compose.reveal("Bu bağlantı koduyla bir öğrenci bulunamadı.")
        compose.tap("Yeni öğrenci bağla")
        // The code is replaced with lowercase text padded with spaces. Linking still has to
        // succeed with it.
        compose.onNode(hasText("MT-YOK1")).performTextReplacement(" mt-can5 ")
        compose.tap("Bağla")
        // Linking opens the students tab; back home, the new child can be picked.
        compose.reveal("Öğrenci bağlantısı kuruldu.")
        compose.reveal("Can Demir")
        compose.tap("Ana sayfa")
        // The text includes its two leading spaces; it is the control that opens the student
        // picker.
        compose.tap("  ▾")
        compose.tap("Can Demir")
        compose.await("Can Demir’nin")
        // A trial membership gets no window controls.
        compose.tap("Öğrenci panelini aç →")
        compose.await("0 bilgisayar · 0 çevrimiçi")
        // NativeModel comes from the activity's own ViewModelProvider, so its state is that of the
        // panel just opened. window_controls_allowed must be false for this child.
        val state = ViewModelProvider(compose.activity)[NativeModel::class.java].state.value
        assertEquals("Can Demir", state.selected!!.getJSONObject("student").getString("full_name"))
        assertFalse(state.selected!!.getBoolean("window_controls_allowed"))
    }

    @Test fun computersAndClosingAProgram() {
        panel()
        // The stub holds two computers, one of them online. The offline one stays hidden until its
        // section is opened.
        compose.await("2 bilgisayar · 1 çevrimiçi")
        compose.tap("Meraklı Masaüstü")
        compose.await("Salon bilgisayarı")
        assertEquals(0, compose.count("Oda dizüstü"))
        compose.tap("Çevrimdışı cihazlar (1)")
        compose.await("Oda dizüstü")
        compose.tap("Salon bilgisayarı")
        compose.await("2 pencere · bugün 26 dk 0 sn")
        // The third program card is Minecraft: its windows, then close after confirming.
        compose.onAllNodes(hasText("⋮"))[2].performScrollTo().performClick()
        compose.tap("Programı kapat")
        compose.await("Minecraft kapatılsın mı?")
        compose.tap("Kapat")
        compose.await("Minecraft: bilgisayarın yanıtı bekleniyor…")
        // The first recorded command must be close_program for the program just confirmed.
        // Acknowledging it with closed and refreshing turns the label into the closed message.
        val command = StubServer.commands().getJSONObject(0)
        assertEquals("close_program", command.getString("command_type"))
        assertEquals("Minecraft", command.getString("program_name"))
        StubServer.acknowledge(command.getString("id"), "closed")
        compose.tap("⟳")
        compose.await("Minecraft: açık pencereleri kapandı.")
        // After the reload, the program's one-window row must be gone.
        assertEquals(0, compose.count("1 pencere · bugün 14 dk 0 sn"))
        // Close Meraklı, also after confirming; window controls are offered to a paid membership.
        compose.reveal("Tam ekran ders modunu göster")
        compose.tap("Meraklı’yı kapat")
        compose.await("Salon bilgisayarı üzerindeki Meraklı kapanacak. Bilgisayar açık kalır.")
        compose.tap("Kapat")
        compose.await("Komut gönderildi. Bilgisayarın yanıtı bekleniyor…")
        // Index 1 depends on the close_program command staying first in the stub's list.
        assertEquals("close", StubServer.commands().getJSONObject(1).getString("command_type"))
    }

    @Test fun computerUsageConversationsRecordsAndArchive() {
        panel()
        compose.tap("Meraklı Masaüstü")
        compose.tap("Salon bilgisayarı")
        tab("Kullanım süreleri")
        compose.await("45 dk 0 sn")
        tab("Konuşma kaydı")
        compose.await("4 metin kaydı")
        compose.type("Kayıtlarda ara", "KAREKÖK")
        compose.await("1 metin kaydı")
        compose.await("Karekök 72 nasıl sadeleşir?")
        compose.type("Kayıtlarda ara", "yok")
        compose.await("Aramanızla eşleşen kayıt yok.")
        compose.tap("Cihaz ve bağlantı kayıtları")
        compose.await("2 cihaz kaydı")
        // The archive page's bridge gets its answer from /parent/archive-link.
        compose.tap("Anlık ekran arşivini aç")
        var found: WebView? = null
        // The dialog appears asynchronously, so found is reassigned on every check. webView
        // searches the dialog's decor view for the first WebView.
        compose.until { found = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::webView); found != null }
        val web = found!!
        val bridge = shadowOf(web).getJavascriptInterface("ArchiveBridge")
        // signal is reached by reflection because the shadow returns the bridge as an untyped
        // object. Request id 7 asks to open the archive.
        bridge.javaClass.getMethod("signal", String::class.java, String::class.java).apply { isAccessible = true }.invoke(bridge, "7", """{"type":"open"}""")
        // A second signal with id x and an empty object is sent. The checks below still expect an
        // answer for id 7 and one archive-link request in total.
        bridge.javaClass.getMethod("signal", String::class.java, String::class.java).invoke(bridge, "x", "{}")
        // Waits for the WebView to evaluate window.signalResult for id 7. The answer is the text
        // after the id argument.
        compose.until { shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith("window.signalResult(\"7\"") }
        val answer = shadowOf(web).lastEvaluatedJavascript.substringAfter("\"7\",")
        assertTrue(answer.contains("Salon bilgisayarı") && answer.contains("snapshots"))
        // Exactly one POST /parent/archive-link must have been made, and its body must carry the
        // selected computer's device id.
        assertEquals(1, requests("POST", "/parent/archive-link").size)
        assertEquals("d-salon-7f3a91", lastBody("POST", "/parent/archive-link").getString("device_id"))
    }

    @Test fun mobileDeviceTabsCommandsAndAnErrorThatHoldsTheControls() {
        // The child's phone shares with the parent (and reports that it is managed, which restricting needs).
        val phone = NativeApi().apply { login("ogrenci@mimetro.example", PASSWORD) }
        // Posts a control report as the child's phone, with sharing on or off and with the usage,
        // lock and managed capabilities. The parent's controls below depend on which state was
        // reported last.
        fun share(on: Boolean) = phone.request("/mobile/control/report", JSONObject().put("device_id", "p-ada-telefon-51c2").put("sharing", on)
            .put("capabilities", JSONObject().put("usage", true).put("lock", true).put("managed", true)))
        share(true)
        panel()
        compose.tap("Meraklı Mobil")
        compose.tap("Ada'nın telefonu")
        compose.await("Matematik · Üslü ifadeler")
        compose.await("Odak modu: Kapalı")
        tab("Konuşmalar")
        compose.await("Öğrenci: Üslü sayılarda çarpma nasıl yapılır?")
        tab("Uygulama kullanımı")
        compose.await("YouTube · 21 dk")
        // press waits until at least two enabled "Engelle" nodes exist, then clicks the second
        // one.
        press(hasText("Engelle"), 1)
        // Each control press must add exactly one command to the stub, so the count rises to 1, 2
        // and then 3.
        compose.until { StubServer.commands().length() == 1 }
        tab("Odak ve izinler")
        press(isToggleable())
        compose.until { StubServer.commands().length() == 2 }
        press(hasText("Cihaz ekranını kilitle"))
        compose.until { StubServer.commands().length() == 3 }
        val sent = requests("POST", "/mobile/control/command").map { it.getJSONObject("body") }
        // The commands must be sent in the order pressed. The first targets the blocked app's
        // package, and both restrict and focus must be sent as enabling.
        assertEquals(listOf("restrict", "focus", "lock"), sent.map { it.getString("type") })
        assertEquals("com.google.android.youtube", sent[0].getString("package"))
        assertTrue(sent[0].getBoolean("enabled") && sent[1].getBoolean("enabled"))
        compose.await("Son komut: pending")
        // The phone answers; the next reload shows it.
        for (i in 0 until 3) StubServer.acknowledge(StubServer.commands().getJSONObject(i).getString("id"), "applied")
        compose.tap("← Mobil cihazlar")
        compose.tap("Cihazları yenile")
        compose.tap("Ada'nın telefonu")
        compose.await("Odak modu: Açık")
        tab("Uygulama kullanımı")
        compose.await("İzin ver")
        // Sharing stops: the command fails, and the controls stay off until a good reload.
        share(false)
        tab("Odak ve izinler")
        compose.await("Son komut: acknowledged applied")
        press(isToggleable())
        compose.await("Cihaz çevrimdışı. Komut gönderilemedi.")
        compose.onNode(isToggleable()).assertIsNotEnabled()
        share(true)
        compose.tap("← Mobil cihazlar")
        compose.tap("Cihazları yenile")
        compose.until { compose.count("Cihaz çevrimdışı. Komut gönderilemedi.") == 0 }
        compose.tap("Ada'nın telefonu")
        tab("Odak ve izinler")
        compose.onNode(isToggleable()).assertIsEnabled()
    }

    @Test fun reportAndStudySettingsSaveThePolicy() {
        panel()
        compose.tap("Öğrenci gelişim raporu")
        val report = NativeApi().apply { login("veli@mimetro.example", PASSWORD) }.request("/mobile/student-report?student_id=u-ogrenci")
        // The minutes are whole divisions of the report's seconds; for example, 1530 seconds today
        // would read 25 dk.
        compose.await("Bugün ${report.getInt("today_seconds") / 60} dk · bu hafta ${report.getInt("week_seconds") / 60} dk çalışma")
        compose.await("Test ortalaması: %81")
        compose.await("Günlük hedef: 90 dk")
        compose.tap("Değiştir")
        compose.onNode(hasText("Günlük hedef (dk)")).performTextReplacement("60")
        compose.tap("Kaydet")
        compose.await("Meraklı ayarları kaydedildi.")
        compose.await("Günlük hedef: 60 dk")
        // Saving must send the changed daily target in PUT /parent/merakli-policy.
        assertEquals(60, lastBody("PUT", "/parent/merakli-policy").getInt("daily_minutes"))
        compose.tap("← Uygulama seçimi")
        compose.tap("Çalışma düzeni ve öğrenci ayarları")
        compose.await("Meraklı bu ayarlarla ders ve mola sürelerini uygular.")
        // The server refuses more than 720 minutes; its error is shown.
        compose.onNode(hasText("Ders süresi (dk)")).performTextReplacement("999")
        compose.tap("Kaydet")
        // 999 is outside the range 0 to 720, so the server's message, naming session_minutes, is
        // shown instead of the saved notice.
        compose.await("Süre 0 ile 720 dakika arasında olmalı: session_minutes")
        compose.onNode(hasText("Ders süresi (dk)")).performTextReplacement("45")
        compose.tap("Kaydet")
        compose.await("Meraklı ayarları kaydedildi.")
        lastBody("PUT", "/parent/merakli-policy").let { body ->
            assertEquals(listOf(45, 10, 60), listOf("session_minutes", "break_minutes", "daily_minutes").map(body::getInt))
        }
    }

    @Test fun rulesOfSessionsDevicesAndCommands() {
        // Builds a JSONObject from pairs, so that each fixture fits on one line.
        fun o(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
        // Sessions newest first, by start time or else by the study day.
        val sessions = listOf(o("id" to "a", "studied_on" to "2026-01-02"), o("id" to "b", "started_at" to "2026-01-03T08:00:00Z"), o("id" to "c", "started_at" to "2026-01-01T09:00:00Z"))
        // b comes first with the latest started_at. a is placed by its studied_on day, which falls
        // between the two start times. c, with the earliest started_at, comes last.
        assertEquals(listOf("b", "a", "c"), sessions.sortedWith(RecentSessionsOrder()).map { it.text("id") })
        // 3599 seconds is 59 minutes and 59 seconds, and the label drops the seconds. 4500 seconds
        // is 75 minutes, shown as 1 hour and 15 minutes.
        assertEquals(listOf("59 dk", "1 sa 15 dk"), listOf(durationLabel(3599), durationLabel(4500)))
        // An empty activity falls back to the generic app-open label.
        assertEquals(listOf("Çalışıyor", "Uygulama açık"), listOf(activityLabel("lesson"), activityLabel("")))
        // One card per computer group, its online record first; online groups lead; records without ids are dropped.
        val groups = groupParentDevices(listOf(
            o("device_group_id" to "pc", "device_id" to "old", "last_seen" to 10), o("device_group_id" to "pc", "device_id" to "new", "online" to true, "last_seen" to 5),
            o("device_id" to "lap", "last_seen" to 50), o("device_id" to "", "online" to true),
        ))
        // In group pc, the online record new is current even though its last_seen of 5 is below
        // old's 10. pc comes before lap, although lap's last_seen of 50 is the highest, because pc
        // is online. The record with an empty device_id is dropped even though it is online.
        assertEquals(listOf("pc" to "new", "lap" to "lap"), groups.map { it.key to it.current.text("device_id") })
        assertEquals(2, groups[0].records.size)
        // last_seen_at is read as an ISO instant and given as epoch seconds. Text that does not
        // parse gives the waiting label from seenLabel.
        assertEquals(1_700_000_000L, deviceSeen(o("last_seen_at" to "2023-11-14T22:13:20Z")))
        assertEquals("Güncel cihaz bildirimi bekleniyor", seenLabel(o("last_seen_at" to "dün")))
        // The answer to a program's close.
        fun answer(status: String, result: String = "") = programResultLabel(o("program_name" to "Minecraft", "status" to status, "result" to result))
        // A null command yields an empty label.
        assertEquals("", programResultLabel(null))
        assertEquals("Minecraft: bilgisayarın yanıtı bekleniyor…", answer("pending"))
        assertEquals("Minecraft zaten kapalı veya oturumu değişti.", answer("acknowledged", "not_running"))
        assertEquals("Program kapatılamadı. Bilgisayardaki durumu kontrol edin.", answer("acknowledged", "failed"))
        // With no program_name, the label falls back to the word "Program".
        assertEquals("Program: açık pencereleri kapandı.", programResultLabel(o("status" to "acknowledged", "result" to "closed")))
    }

    /** Taps a control once the app lets it be used (the phone panel holds its controls while a command runs). */
    private fun press(matcher: SemanticsMatcher, index: Int = 0) {
        // The wait counts only enabled matches, but the click indexes among all matches, enabled
        // or not.
        compose.until { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().size > index }
        compose.onAllNodes(matcher)[index].performScrollTo().performClick()
    }

    /** Tabs of a ScrollableTabRow: tap() would scroll only the row, not the panel around it. */
    private fun tab(label: String) {
        compose.settle()
        compose.onAllNodes(hasText(label))[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Depth-first search: a WebView returns itself, a ViewGroup yields the first WebView found
     * among its children in index order, and any other view gives null.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
}
