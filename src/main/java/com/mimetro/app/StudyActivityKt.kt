@file:JvmName("StudyActivityKt")

package com.mimetro.app

internal fun studySubjectFromText(text: String): String {
    val normalized = LocalTeacher.normalize(text)
    // Returns the first subject in list order whose normalized name occurs in the text, not
    // flanked by a-z letters. Returns an empty string if none matches.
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
