/*
 * Drives each role's dashboard (admin, teacher and student) end to end under Robolectric. FreshApp
 * runs first, then the Compose rule launches MainActivity. Each test signs in, taps through the
 * screens and checks both the visible text and the requests the stub server recorded, read back
 * through requests and lastBody. state() reads the activity's NativeModel directly, so paging
 * flags and row counts can be checked even where the screen does not print them. A few tests call
 * canEdit, packageAmount, packageMoney, NativeModel and NativeApi directly, without going through
 * screens.
 */
package com.mimetro.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.mimetro.stub.StubServer
import java.math.BigDecimal
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** GUIDE jobs 9-18: the dashboard of every role, through MainActivity and the server replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DashboardTest {
    /**
     * Order 0 makes FreshApp apply before the activity rule at order 1 launches MainActivity, so
     * what it prepares is in place before the first screen is built.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Used for shadowOf checks on started activities and to build NativeModel and SessionStore
     * outside the UI.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Waits up to 15 s for the model to stop being busy before tapping "Dersi bitirdim", so the
     * tap is not made while a load is still in flight; the student dashboard is reached once the
     * learning-route text shows.
     */
    private fun student() {
        compose.signIn("ogrenci@mimetro.example")
        compose.await("Dersi bitirdim")
        compose.waitUntil(15_000) { !state().busy }
        compose.tap("Dersi bitirdim", substring = true)
        compose.await("Öğrenme rotan")
    }

    /**
     * Taps each label in turn, so open("Keşfet", "Dersler") goes to explore and then to the
     * lessons module.
     */
    private fun open(vararg taps: String) = taps.forEach { compose.tap(it) }
    /**
     * Matches the editable node whose text contains the label and replaces its whole content;
     * onNode fails if no field or several fields match.
     */
    private fun replace(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)
    /**
     * A node matches only when its text holds both the exact count and the exact title, so
     * tile("2", "Destek") == 1 means one support tile shows 2.
     */
    private fun tile(count: String, title: String) = compose.onAllNodes(hasText(count) and hasText(title)).fetchSemanticsNodes().size
    private fun button(text: String) = compose.onNode(hasText(text))
    /**
     * Counts record-list GETs for the support_tickets table, so a test can prove that an action
     * reloaded the list.
     */
    private fun tickets() = requests("GET", "/mobile/records").count { it.getJSONObject("query").optString("table") == "support_tickets" }
    /**
     * ViewModelProvider returns the model already stored for the activity, so this is the same
     * state the screen renders.
     */
    private fun state() = ViewModelProvider(compose.activity)[NativeModel::class.java].state.value
    /**
     * Fails on any standalone ten-digit number shown, which is the length of a Unix time in
     * seconds, so times must appear formatted.
     */
    private fun assertNoBareTimes() = compose.shown().let { assertFalse(it, Regex("\\b\\d{10}\\b").containsMatchIn(it)) }

    /**
     * The counts arrive after the greeting, so the test waits for the support tile first; explore
     * search then matches text beyond the titles ("rol yönetimi" finds users) and matches
     * upper-case Turkish input ("ÖDEME" finds payments).
     */
    @Test fun adminHomeShowsCountsSixModulesAndExploreSearches() {
        compose.signIn("admin@mimetro.example")
        compose.await("Merhaba, Selin")
        compose.waitUntil(15_000) { tile("2", "Destek") == 1 }
        assertEquals(1, tile("3", "Dersler"))
        listOf("Kullanıcılar", "Ödemeler", "Canlı dersler", "Paketler").forEach { compose.reveal(it) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Keşfet"))
        // The study entry is not among the admin's tiles, even with the list scrolled down to
        // explore.
        assertEquals(0, compose.count("Çalışmalar"))
        compose.tap("Keşfet")
        compose.await("İşlem geçmişi")
        compose.type("Ara", "rol yönetimi")
        compose.await("Kullanıcılar")
        assertEquals(0, compose.count("Paketler"))
        replace("Ara", "ÖDEME")
        compose.await("Ödemeler")
        assertEquals(0, compose.count("Kullanıcılar"))
    }

    /**
     * The first question-bank page leaves hasMore set; "Daha fazla getir" asks for offset 20 and
     * brings the total to 25 rows with hasMore cleared, so that page returned 5. The search then
     * narrows the rows to the drafts, and a tapped row opens with back and edit.
     */
    @Test fun teacherHomeThenModuleListSearchesPagesAndOpensARow() {
        compose.signIn("ogretmen@mimetro.example")
        compose.await("Merhaba, Murat")
        compose.waitUntil(15_000) { tile("4", "Ödevler") == 1 }
        listOf("Öğrenciler", "Video dersler", "Ders programı").forEach { compose.reveal(it) }
        assertEquals(0, compose.count("Soru bankası"))
        open("Keşfet", "Soru bankası")
        compose.await("Taslak soru")
        assertTrue(state().hasMore)
        compose.tap("Daha fazla getir")
        compose.reveal("4 × 3 kaçtır?")
        assertEquals(25, state().rows.size)
        assertFalse(state().hasMore)
        assertEquals("20", requests("GET", "/mobile/records").last().getJSONObject("query").getString("offset"))
        compose.reveal("Ara")
        compose.type("Ara", "taslak")
        compose.waitUntil { compose.count("4 × 3 kaçtır?") == 0 }
        compose.tap("Taslak soru")
        compose.await("← Geri")
        compose.await("Düzenle")
    }

    /**
     * Save stays disabled while the numeric topic field holds the word "altı" and enables once it
     * is "6"; the saved values carry total_topics as the number 6 and keep the newline in the
     * description.
     */
    @Test fun teacherCreatesAndEditsOwnRecords() {
        compose.signIn("ogretmen@mimetro.example")
        open("Keşfet", "Dersler", "+ Yeni kayıt")
        compose.await("Yeni kayıt")
        val save = button("Kaydet")
        compose.type("Ders adı *", "Geometri 7")
        compose.type("Ders *", "Matematik")
        compose.type("Konu sayısı *", "altı")
        save.assertIsNotEnabled()
        replace("Konu sayısı *", "6")
        compose.type("Açıklama", "Açılar\nÜçgenler")
        save.assertIsEnabled()
        compose.tap("Kaydet")
        compose.await("Kaydedildi. Web hesabında da güncel.")
        compose.await("Geometri 7")
        val values = lastBody("POST", "/mobile/save").getJSONObject("values")
        assertEquals(6, values.getInt("total_topics"))
        assertEquals("Açılar\nÜçgenler", values.getString("description"))
        // Another teacher's course opens without an edit button, matching canEdit's owner rule.
        compose.tap("Türkçe 5")
        compose.await("← Geri")
        assertEquals(0, compose.count("Düzenle"))
        compose.tap("← Geri")
        compose.tap("Matematik 8")
        compose.tap("Düzenle")
        compose.await("Kaydı düzenle")
        replace("Ders adı *", "Matematik 8A")
        compose.tap("Kaydet")
        // Waits until the edit's POST has arrived, making it the second save, before reading the
        // body it sent.
        compose.until { requests("POST", "/mobile/save").size == 2 }
        assertTrue(lastBody("POST", "/mobile/save").getString("id").isNotBlank())
    }

    /**
     * canEdit without a record means creating one, and with a record it means editing it. Teachers
     * may create courses and edit only rows whose teacher_id is their own id. Students may not
     * touch courses, and may open a new support ticket but not edit one that has an id. Admins may
     * edit both.
     */
    @Test fun canEditRules() {
        val teacher = Account("u-ogretmen", "Murat", "", "ogretmen", "")
        val student = Account("u-ogrenci", "Ada", "", "ogrenci", "")
        val admin = Account("u-admin", "Selin", "", "admin", "")
        val courses = moduleFor("courses")!!
        val support = moduleFor("support_tickets")!!
        assertTrue(canEdit(courses, teacher))
        assertTrue(canEdit(courses, teacher, JSONObject().put("teacher_id", "u-ogretmen")))
        assertFalse(canEdit(courses, teacher, JSONObject().put("teacher_id", "u-baska")))
        assertFalse(canEdit(courses, student))
        assertTrue(canEdit(support, student))
        assertFalse(canEdit(support, student, JSONObject().put("id", "1")))
        assertTrue(canEdit(support, admin, JSONObject().put("id", "1")))
        assertTrue(canEdit(courses, admin, JSONObject().put("teacher_id", "u-ogretmen")))
    }

    @Test fun rowActionRunsAndReloads() {
        compose.signIn("admin@mimetro.example")
        open("Destek", "Video açılmıyor")
        // The support-ticket load count is taken before the action, so the later +1 shows exactly
        // one reload after the close.
        val loads = tickets()
        compose.tap("Talebi kapat")
        compose.await("İşlem tamamlandı.")
        compose.await("closed")
        assertEquals("close", lastBody("POST", "/mobile/action").getString("action"))
        assertEquals(loads + 1, tickets())
    }

    /**
     * Picking the preschool track is posted as track "preschool" and swaps the library from the
     * grade-8 units to the preschool ones; the counting exercise answers "3" with praise.
     */
    @Test fun profileSavesRouteAndLearningShowsUnitsExampleAndPreschoolBanner() {
        student()
        compose.await("ogrenci@mimetro.example")
        compose.await("8. sınıf")
        open("Keşfet", "Öğrenme kütüphanem")
        compose.await("Üslü ifadeler")
        assertEquals(0, compose.count("OKUL ÖNCESİ"))
        compose.tap("Çözümlü örneği gör")
        compose.await("2³ · 2⁴ = ?")
        compose.tap("Örneği kapat")
        compose.waitUntil { compose.count("2³ · 2⁴ = ?") == 0 }
        compose.tap("Profil")
        // "8. sınıf" also appears in the profile header, so the last match is the track selector.
        compose.onAllNodes(hasText("8. sınıf")).onLast().performClick()
        open("Okul öncesi", "Rotayı kaydet")
        compose.await("Öğrenme rotan web, mobil ve Meraklı için güncellendi.")
        assertEquals("preschool", lastBody("POST", "/learning/profile").getString("track"))
        open("Keşfet", "Öğrenme kütüphanem")
        compose.await("Renkleri tanıyalım")
        compose.tap("3")
        compose.await("Aferin! Doğru saydın.")
    }

    /**
     * The server refuses 150 with its 0–120 range message while the form keeps the typed 150;
     * retry reloads the stored goal of 85, and a valid 90 is then sent as target_net and shown.
     */
    @Test fun goalShownAndEditedWithServerErrorAndRetry() {
        student()
        open("Keşfet", "Hedeflerim")
        compose.await("Hedef net: 85")
        compose.tap("Hedefimi düzenle")
        replace("Hedef net *", "150")
        compose.tap("Kaydet")
        compose.await("Hedef net 0 ile 120 arasında bir sayı olmalı.")
        compose.await("150")
        compose.tap("Tekrar dene")
        compose.waitUntil(15_000) { compose.count("Hedef net 0 ile 120") == 0 && compose.count("Hedef net: 85") == 1 }
        compose.tap("Hedefimi düzenle")
        replace("Hedef net *", "90")
        compose.tap("Kaydet")
        compose.await("Hedef net: 90")
        assertEquals(90, lastBody("PUT", "/student/goals").getInt("target_net"))
    }

    /**
     * One of the 20 questions is answered before finishing; the submission still lists all 20
     * answer keys, 19 of them as empty strings, and the session POST records a count of 20.
     */
    @Test fun quizStartsAnswersAndShowsResult() {
        student()
        open("Keşfet", "Soru bankası", "20 soruluk testi başlat")
        compose.await("20. ")
        compose.tap("A) ", substring = true)
        compose.await("1 / 20 soru cevaplandı")
        compose.tap("Testi bitir")
        compose.await("Sonucun hesabına kaydedildi.")
        compose.await("Soru bankası testi")
        assertEquals(20, lastBody("POST", "/learning/session").getInt("count"))
        val answers = lastBody("POST", "/mobile/quiz-submit").getJSONObject("answers")
        assertEquals(20, answers.length())
        assertEquals(19, answers.keys().asSequence().count { answers.getString(it) == "" })
    }

    /**
     * Opening a conversation posts a "read" action. The 4001-character message is still posted and
     * is refused with the 4000-character limit. The corrected send reuses that request_id, while
     * the new conversation's message gets its own id, which leaves two distinct ids.
     */
    @Test fun messagesOpenMarkReadSendAndStartNew() {
        compose.signIn("ogretmen@mimetro.example")
        open("Mesajlar", "Ada Yılmaz")
        compose.await("Tabii hocam, yarın başlıyorum.")
        assertNoBareTimes()
        assertEquals("read", lastBody("POST", "/mobile/action").getString("action"))
        compose.type("Mesajın", "a".repeat(4001))
        compose.tap("Gönder")
        compose.await("Mesaj en fazla 4000 karakter olabilir.")
        replace("Mesajın", "Harika, kolay gelsin.")
        compose.tap("Gönder")
        compose.await("Mesaj gönderildi.")
        compose.await("Harika, kolay gelsin.")
        val ids = { requests("POST", "/mobile/message").map { it.getJSONObject("body").getString("request_id") } }
        assertEquals(ids()[0], ids()[1])
        open("← Geri", "Seç", "Can Demir · Öğrenci", "Görüşmeyi aç")
        compose.await("Henüz mesaj yok. İlk mesajı sen yaz.")
        compose.type("Mesajın", "Merhaba Can")
        compose.tap("Gönder")
        compose.await("Mesaj gönderildi.")
        assertEquals("u-ogrenci2", lastBody("POST", "/mobile/message").getString("peer_id"))
        assertEquals(2, ids().toSet().size)
    }

    /**
     * The list and the detail both have to show formatted times; joining shows the secure join
     * address with its t= parameter.
     */
    @Test fun liveClassJoinShowsSecureResource() {
        student()
        open("Keşfet", "Canlı dersler")
        compose.await("Matematik · live · ")
        assertNoBareTimes()
        open("LGS matematik kampı")
        compose.await("Derse katıl")
        assertNoBareTimes()
        open("Derse katıl")
        compose.await("Güvenli katılım")
        compose.await("https://studyapp.example/canli/mat-8a?t=")
    }

    /**
     * 125 s reads 02:05, and 60 s more while running makes 185 s, shown as 03:05. The 600 s spent
     * on the homework screen, and later 600 s in the CREATED state, are not counted: both come
     * back at 03:05 and at 04:05 (245 s) with resume offered. Saving posts 4 whole minutes and
     * resets the timer to 00:00.
     */
    @Test fun focusTimerRunsPausesAndSavesStudy() {
        student()
        open("Keşfet", "Odak zamanı", "Başlat")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(125))
        compose.await("02:05")
        compose.tap("Duraklat")
        compose.tap("Devam et")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        open("Ödevler")
        compose.await("Fen Bilimleri · bekliyor")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600))
        open("Keşfet", "Odak zamanı")
        compose.await("03:05")
        // Recreating the activity must keep the elapsed 03:05.
        compose.activityRule.scenario.recreate()
        compose.await("03:05")
        compose.tap("Devam et")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.await("04:05")
        compose.await("Devam et")
        compose.type("Ders", "Matematik")
        compose.tap("4 dakikayı kaydet")
        compose.await("Çalışman hesabına kaydedildi.")
        compose.await("00:00")
        assertEquals(4, lastBody("POST", "/mobile/study").getInt("minutes"))
    }

    /**
     * The yearly price is 349,90 × 12 less 20 %, which is 3.359,04 TL. After the purchase tap the
     * app only starts an ACTION_VIEW intent for the package's web page.
     */
    @Test fun packagesPricesMembershipAndPurchaseOpensTrustedPageOnly() {
        student()
        open("Keşfet", "Paketler")
        compose.await("349,90 TL")
        compose.await("Ücretsiz")
        compose.tap("12 aylık öde")
        compose.await("3.359,04 TL")
        compose.await("5.391,00 TL")
        compose.await("12 aylık peşin ödemeye %25 indirim")
        assertEquals(1, compose.count("Ücretsiz"))
        val sent = StubServer.requests().length()
        compose.tap("Paketi satın al")
        val started: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://studyapp.example/paketler/deneme", started.dataString)
        // Every request recorded after the tap is a GET, so buying sends nothing that writes to
        // the server.
        StubServer.requests().let { all -> (sent until all.length()).forEach { assertEquals("GET", all.getJSONObject(it).getString("method")) } }
        open("Keşfet", "Üyeliğim")
        compose.await("Ada Yılmaz · Meraklı Plus")
        compose.await("Aktif")
        compose.await("Süresi doldu")
    }

    @Test fun pricingRulesAndUntrustedPackagePage() {
        // Worked values: 100 × 12 × 0.80 = 960.00, a monthly price keeps two decimals (349.9 to
        // 349.90), and 349.90 × 12 × 0.80 = 3359.04; a discount over 100 or a negative price
        // throws IllegalArgumentException.
        assertEquals(BigDecimal("960.00"), packageAmount(BigDecimal("100"), true, BigDecimal("20")))
        assertEquals(BigDecimal("349.90"), packageAmount(BigDecimal("349.9"), false, BigDecimal("20")))
        assertEquals(BigDecimal("3359.04"), packageAmount(BigDecimal("349.90"), true, BigDecimal("20")))
        assertThrows(IllegalArgumentException::class.java) { packageAmount(BigDecimal("10"), true, BigDecimal("101")) }
        assertThrows(IllegalArgumentException::class.java) { packageAmount(BigDecimal("-1"), false, BigDecimal.ZERO) }
        // Formats money the Turkish way, with "." for thousands and "," for decimals.
        assertEquals("1.234,50 TL", packageMoney(BigDecimal("1234.5")))
        val model = NativeModel(app)
        // The action is invoked directly on a model with no screen; the web route's host only
        // starts with the expected site name, so the action reports the error and starts no
        // activity.
        PackagePriceAction(model, JSONObject().put("id", "9").put("routes", JSONObject().put("web", "https://studyapp.example.evil.test/x")))()
        assertEquals("Bu kayıt için web sayfası açılamıyor.", model.state.value.error)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test fun adminPagesUsersEditsAssignsTeacherAndGrantsPackage() {
        val api = NativeApi(SessionStore(app))
        // Sixteen extra parent accounts push the user list past one page; after the second page at
        // offset 20 there are 21 rows.
        repeat(16) { api.register(JSONObject().put("fullName", "Veli $it").put("email", "veli$it@mimetro.example").put("password", PASSWORD), "veli") }
        compose.signIn("admin@mimetro.example")
        open("Kullanıcılar", "Daha fazla getir")
        compose.reveal("Veli 15")
        assertEquals(21, state().rows.size)
        assertEquals("20", requests("GET", "/mobile/users").last().getJSONObject("query").getString("offset"))
        open("Can Demir", "Seç", "Murat Kaya", "Öğretmeni ata")
        compose.await("Öğretmen ataması güncellendi.")
        assertEquals("u-ogretmen", lastBody("POST", "/mobile/assign-teacher").getString("teacher_id"))
        compose.tap("Can Demir")
        compose.type("Paket kodu", "deneme")
        // The "deneme" package refuses a yearly grant; "plus" accepts it and is sent with
        // billing_cycle "yearly".
        open("12 aylık öde", "Paketi tanımla")
        compose.await("Bu paket yıllık verilmiyor.")
        replace("Paket kodu", "plus")
        compose.tap("Paketi tanımla")
        compose.await("Öğrencinin paketi güncellendi.")
        assertEquals("yearly", lastBody("PUT", "/admin/users/u-ogrenci2/package").getString("billing_cycle"))
        // The edit form changes the role from student to teacher, and the change is sent as role
        // "ogretmen" with the updated user.
        open("Düzenle", "Öğrenci", "Öğretmen")
        replace("Ad soyad *", "Can Demirci")
        compose.tap("Kaydet")
        compose.await("Kaydedildi. Web hesabında da güncel.")
        assertEquals("ogretmen", lastBody("PUT", "/admin/users/u-ogrenci2").getString("role"))
    }
}
