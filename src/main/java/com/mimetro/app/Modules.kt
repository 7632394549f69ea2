/*
 * Holds the app's catalog of modules, each with a key, display title and description, an icon and
 * the roles that may see it; modules with forms also carry their fields and a second role set.
 * modulesFor picks the catalog entries a role may see and orders them by a per-role priority list.
 * canEdit decides whether an account may create a new row or change an existing one. The text
 * helpers and rowTitle turn JSON rows into display strings, treating missing and JSON-null values
 * as empty.
 */
package com.mimetro.app

import org.json.JSONObject

/**
 * Role keys used across the catalog; the Module entries below take these sets, or unions such as
 * staff + pupil, as their role arguments.
 */
private val allRoles = setOf("ogrenci", "veli", "ogretmen", "admin")
private val staff = setOf("ogretmen", "admin")
private val pupil = setOf("ogrenci")
/**
 * This one field instance is placed in many modules' field lists, so changing it changes all of
 * them; support_tickets takes a copy with its own label instead.
 */
private val subject = textField("subject", "Ders")

/**
 * The order of this list is the default menu order, because modulesFor falls back to each module's
 * position here.
 */
val modules = listOf(
    Module("study_sessions", "Çalışmalar", "Ölçülen ders süreleri ve konular", "", allRoles),
    Module("merakli", "Meraklı", "Konuş, öğren ve ders tahtasında birlikte çalış", "✦", pupil),
    Module("focus", "Odak zamanı", "Çalışmanı zamanla, gelişimini kaydet", "◷", pupil),
    Module(
        "daily_tasks", "Çalışma planım", "Günün hedeflerini adım adım tamamla", "✓", pupil,
        listOf(
            textField("title", "Görev"), subject, textField("task_date", "Tarih (YYYY-AA-GG)"),
            memo("detail", "Ayrıntı")
        ), pupil
    ),
    Module(
        "courses", "Dersler", "Konu içerikleri ve öğretmenlerin", "▤", allRoles,
        listOf(
            textField("name", "Ders adı"), subject, memo("description", "Açıklama"),
            number("total_topics", "Konu sayısı")
        ), staff
    ),
    Module(
        "video_lessons", "Video dersler", "İzle, durdur, yeniden keşfet", "▶", allRoles,
        listOf(
            textField("title", "Başlık"), subject, textField("video_url", "HTTPS video adresi"),
            number("duration_minutes", "Süre (dakika)"), memo("description", "Açıklama")
        ), staff
    ),
    Module(
        "live_classes", "Canlı dersler", "Sınıfınla aynı anda buluş", "◉", allRoles,
        listOf(
            textField("title", "Başlık"), subject, textField("starts_at", "Başlangıç (YYYY-AA-GG SS:DD)"),
            number("duration_minutes", "Süre (dakika)"), textField("grade", "Sınıf", false),
            memo("description", "Açıklama")
        ), staff
    ),
    Module(
        "homework", "Ödevler", "Teslim tarihleri ve tamamlanan çalışmalar", "✓", allRoles,
        listOf(
            textField("title", "Ödev başlığı"), subject, textField("user_id", "Öğrenci"),
            textField("due_date", "Son tarih (YYYY-AA-GG)"), memo("description", "Yönerge")
        ), staff
    ),
    Module(
        "schedule_slots", "Ders programı", "Haftanın öğrenme takvimi", "▦", allRoles,
        listOf(
            FormField("day", "Gün", options = listOf("Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar")),
            textField("time", "Saat (SS:DD)"), subject, FormField("type", "Tür", options = listOf("ders", "canli", "test")),
            textField("user_id", "Öğrenci", false)
        ), staff + pupil
    ),
    Module(
        "notes", "Not defterim", "Fikirlerini ve öğrendiklerini sakla", "✎", pupil,
        listOf(textField("title", "Başlık"), subject, memo("content", "Notun")), pupil
    ),
    Module(
        "wrong_questions", "Tekrar defterim", "Her yanlış yeni bir öğrenme fırsatı", "↻", pupil,
        listOf(subject, textField("topic", "Konu"), FormField("question", "Soru", multiline = true), textField("my_answer", "Cevabım", false), textField("correct_answer", "Doğru cevap", false)), pupil
    ),
    Module("learning", "Öğrenme kütüphanem", "Konu anlatımı ve çözümlü çalışmalar", "▦", setOf("ogrenci")),
    Module(
        "question_bank", "Soru bankası", "Kendini dene, gelişimini gör", "?", pupil + staff,
        listOf(
            FormField("question_text", "Soru", multiline = true), textField("lesson_name", "Ders"),
            textField("topic_name", "Konu", false), textField("grade_level", "Sınıf", false),
            textField("option_a", "A"), textField("option_b", "B"), textField("option_c", "C", false),
            textField("option_d", "D", false), textField("option_e", "E", false),
            FormField("correct_answer", "Doğru seçenek", options = listOf("A", "B", "C", "D", "E")),
            FormField("verified", "Yayında", options = listOf("true", "false"))
        ), staff
    ),
    Module("exam_attempts", "Sınav sonuçları", "Doğru, yanlış ve netlerin", "↗", allRoles),
    Module("subject_performance", "Başarı analizi", "Derslerine göre gelişimin", "▥", allRoles),
    Module("weak_topics", "Gelişim alanları", "Tekrar edilmesi gereken konular", "◎", allRoles),
    Module(
        "goals", "Hedeflerim", "Bir sonraki adımını belirle", "⚑", pupil,
        listOf(number("target_net", "Hedef net"), textField("target_school", "Hedef okul", false), textField("target_exam_date", "Sınav tarihi (YYYY-AA-GG)", false)), pupil
    ),
    Module("students", "Öğrenciler", "Bağlı öğrenciler ve Meraklı raporları", "♧", setOf("veli", "ogretmen")),
    Module("conversations", "Mesajlar", "Öğretmenin ve okulunla iletişim", "✉", allRoles),
    Module("notifications", "Bildirimler", "Hesabına gelen güncellemeler", "◌", allRoles),
    Module("student_ai_profile", "Öğrenme özeti", "Sistemde kayıtlı öğrenci değerlendirmeleri", "✳", allRoles),
    Module(
        "packages", "Paketler", "Eğitim paketleri ve içerikleri", "◇", allRoles,
        listOf(
            textField("name", "Paket adı"), memo("description", "Açıklama"), number("price", "Fiyat (TL)"),
            number("duration_days", "Gün sayısı"), FormField("active", "Aktif", options = listOf("true", "false"))
        ), setOf("admin")
    ),
    Module("payments", "Ödemeler", "Hesaba ait ödeme kayıtları", "₺", setOf("ogrenci", "veli", "admin")),
    Module("subscriptions", "Üyeliğim", "Paket ve abonelik kayıtları", "◇", setOf("ogrenci", "veli", "admin")),
    Module(
        "support_tickets", "Destek", "Sorununu ilet ve durumunu takip et", "☏", allRoles,
        listOf(subject.copy(label = "Konu"), memo("message", "Mesaj")), allRoles
    ),
    Module("users", "Kullanıcılar", "Hesap bilgileri ve rol yönetimi", "♧", setOf("admin")),
    Module("audit_log", "İşlem geçmişi", "Sistemde kaydedilen yönetim işlemleri", "≡", setOf("admin"))
)

/**
 * Returns only the modules whose roles include the given role, with the role's priority keys first
 * in the order listed. The rest follow in catalog order.
 */
fun modulesFor(role: String): List<Module> {
    // Any role not listed, including "ogrenci", gets an empty priority list, so its modules keep
    // plain catalog order.
    val priorities = when (role) {
        "veli" -> listOf("students", "homework", "exam_attempts", "subject_performance", "student_ai_profile", "conversations")
        "ogretmen" -> listOf("students", "courses", "live_classes", "homework", "video_lessons", "schedule_slots")
        "admin" -> listOf("users", "support_tickets", "payments", "courses", "live_classes", "packages")
        else -> emptyList()
    }
    // A prioritized key sorts by its index in priorities; any other module sorts by
    // priorities.size plus its catalog index, so it always lands after every prioritized one. For
    // "ogretmen", students gets 0, courses 1 and study_sessions 6 + 0 = 6.
    return modules.filter { role in it.roles }
        .sortedBy { priorities.indexOf(it.key).takeIf { i -> i >= 0 } ?: (priorities.size + modules.indexOf(it)) }
}

/**
 * Returns null when no module has that key.
 */
fun moduleFor(key: String) = modules.find { it.key == key }

/**
 * Passing no row asks whether the account may create a new record; passing a row asks about
 * changing that record.
 */
fun canEdit(module: Module, account: Account, row: JSONObject? = null): Boolean {
    // Roles outside the module's editors set can do nothing, whatever the row.
    if (account.role !in module.editors) return false
    // Support tickets may be opened by any editor role, but only an admin may change an existing
    // one. For such an existing ticket an "ogrenci" gets false and an "admin" gets true.
    if (module.key == "support_tickets") return row == null || account.role == "admin"
    // A teacher may create records but changes only rows whose teacher_id equals the account id;
    // other editor roles may change any row.
    return account.role != "ogretmen" || row == null || row.optString("teacher_id") == account.id
}

/**
 * isNull is true for both a missing key and a JSON null, so both yield "" rather than the string
 * "null" that optString gives for JSONObject.NULL.
 */
fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key, "")
/**
 * The extension above and this function would both compile to a static text(JSONObject, String),
 * so the JVM name is changed to avoid the clash.
 */
@JvmName("textOf")
fun text(row: JSONObject, key: String) = row.text(key)

/**
 * Takes the first non-blank value in this key order, falling back to "Kayıt". A row with a blank
 * title and name "Fizik" shows "Fizik".
 */
fun rowTitle(row: JSONObject): String =
    listOf("full_name", "student_name", "package_name", "title", "name", "exam_name", "question_text", "question", "subject", "action")
        .firstNotNullOfOrNull { row.text(it).ifBlank { null } } ?: "Kayıt"

/**
 * Fields made here are required unless false is passed.
 */
private fun textField(key: String, label: String, required: Boolean = true) =
    FormField(key, label, required)

/**
 * Memo fields are multiline and pass false as required.
 */
private fun memo(key: String, label: String) = FormField(key, label, false, multiline = true)

/**
 * Number fields leave required at the FormField default and only set numeric.
 */
private fun number(key: String, label: String) = FormField(key, label, numeric = true)
