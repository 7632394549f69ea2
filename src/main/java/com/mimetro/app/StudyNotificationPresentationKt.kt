@file:JvmName("StudyNotificationPresentationKt")

package com.mimetro.app

/** Derives the short title, context line and action label of a study notification. */
fun studyNoticeText(data: Map<String, String>): StudyNoticeText {
    // The 2000-char cap also limits the fallback title and the context line.
    val message = data["body"].orEmpty().take(2000)
    val kind = data["kind"].orEmpty()
    val subject = data["subject"].orEmpty().trim().take(100)
    val student = data["student_name"].orEmpty().trim().take(100)
    // A known kind with a student name comes first, then any non-blank title other than that one
    // fixed string, then the body's first sentence without a leading "Öğrenci ".
    val title = when {
        student.isNotEmpty() && kind == "start" ->
            if (subject.isNotBlank()) "$student $subject dersine başladı" else "$student derse başladı"
        student.isNotEmpty() && kind == "end" ->
            (if (subject.isNotBlank()) "$student $subject" else student) + " çalışmasını bitirdi"
        student.isNotEmpty() && kind == "disconnected" -> "$student: ders bağlantısı kesildi"
        student.isNotEmpty() && kind == "homework_assigned" -> "$student için yeni ödev"
        student.isNotEmpty() && kind == "homework_completed" -> "$student ödevini tamamladığını bildirdi"
        !data["title"].isNullOrBlank() && data["title"] != "Meraklı ders bildirimi" -> data["title"].orEmpty()
        else -> message.removePrefix("Öğrenci ").substringBefore('.').ifBlank { "Ders durumu güncellendi" }
    }
    // Subject and topic are not trimmed here. Equal values appear once, and if both are blank the
    // body is used.
    val context = listOf(data["subject"].orEmpty(), data["topic"].orEmpty())
        .filter { it.isNotBlank() }.distinct().joinToString(" · ").ifBlank { message }
    val action = if (kind.startsWith("homework")) "Ödevi gör" else "Ders durumunu gör"
    // Only the title is capped at 180 chars, so the context can still reach 2000.
    return StudyNoticeText(title.take(180), context, action)
}
