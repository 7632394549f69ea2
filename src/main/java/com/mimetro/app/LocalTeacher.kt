/*
 * Turns lesson JSON units into LocalLesson values and answers a free-text question by keyword
 * matching against them. The constructor parses every unit and builds one normalized word set per
 * lesson; find applies the same normalize/words pipeline to the question, drops filler words and
 * keeps only lessons that match all remaining words. validatePack checks a raw pack's size, unit
 * count, every unit's fields and id uniqueness, reusing parse as the per-unit check.
 */
package com.mimetro.app

import org.json.JSONException
import org.json.JSONObject

internal class LocalTeacher(units: List<JSONObject>) {
    val lessons: List<LocalLesson> = units.map(::parse)
    /**
     * Built once, so find never re-tokenizes lessons; pairs each lesson with the word set of its
     * title, summary and keywords.
     */
    private val index = lessons.map { it to words(it.title + " " + it.summary + " " + it.keywords.joinToString(" ")) }

    fun find(question: String, track: String): List<LocalLesson> {
        val normalized = normalize(question)
        // The check runs on normalized text; any digit or one of + = × ÷ gives an empty result, so
        // arithmetic questions never match a lesson.
        if (normalized.any(Char::isDigit) || normalized.any { it in "+=×÷" }) return emptyList()
        // The filler words are written in normalized form because words() strips Turkish letters
        // and accents first, e.g. "nasıl" arrives as "nasil".
        val tokens = words(question) - setOf(
            "nedir", "ne", "nasil", "bana", "bir", "anlat", "anlatir", "misin", "konusunu", "acikla", "ogret",
            "lutfen", "hakkinda", "bilgi", "ver", "merakli", "ornek", "konu", "ders", "istiyorum"
        )
        // Required: with zero tokens, hits == tokens.size would hold for every lesson and the
        // whole pack would match.
        if (tokens.isEmpty()) return emptyList()
        return index.asSequence()
            .filter { track.isBlank() || track in it.first.tracks }
            .mapNotNull { (lesson, haystack) ->
                val hits = tokens.count { token ->
                    haystack.any { word ->
                        token == word || (minOf(token.length, word.length) >= 5 && (word.startsWith(token) || token.startsWith(word)))
                    }
                }
                // Every content word of the question must match a title, summary or keyword word.
                (lesson to hits).takeIf { hits == tokens.size }
            }
            .sortedByDescending { it.second }
            .map { it.first }
            .take(4)
            .toList()
    }

    companion object {
        fun normalize(value: String): String {
            // Turkish lowercasing maps 'I' to 'ı' and 'İ' to 'i', then 'ı' becomes 'i'; NFD plus
            // mark removal strips the rest, e.g. "Çarpım" → "carpim".
            val turkishAware = value.lowercase(java.util.Locale.forLanguageTag("tr")).replace('ı', 'i')
            return java.text.Normalizer.normalize(turkishAware, java.text.Normalizer.Form.NFD)
                .replace("\\p{M}+".toRegex(), "")
        }

        fun words(value: String): Set<String> =
            normalize(value).split("[^a-z0-9]+".toRegex()).filter { it.length > 1 }.toSet()

        private fun JSONObject.textValue(key: String, maximumLength: Int): String {
            val value = optString(key).trim()
            // The value is trimmed before the check, and require throws IllegalArgumentException
            // with the message when it fails.
            require(value.isNotEmpty() && value.length <= maximumLength) { "Ders paketinde $key alanı eksik veya çok uzun." }
            return value
        }

        private fun JSONObject.list(key: String, maximumCount: Int): List<String> {
            // A missing array yields an empty list; parse rejects empty tracks and steps, so only
            // keywords may be absent.
            val array = optJSONArray(key) ?: return emptyList()
            require(array.length() <= maximumCount) { "$key listesi çok uzun." }
            return (0 until array.length()).map {
                array.getString(it).also { value -> require(value.isNotBlank() && value.length <= 2000) { "Geçersiz $key içeriği." } }
            }
        }

        fun parse(unit: JSONObject): LocalLesson {
            val tracks = unit.list("tracks", 24)
            // Accepts the named exam levels or grade numbers 1 to 12; "0", "13" or other text
            // gives a null or out-of-range value and fails.
            require(tracks.isNotEmpty() && tracks.all { track ->
                track in setOf("preschool", "tyt", "ayt", "lgs", "kpss-lisans", "kpss-onlisans", "kpss-ortaogretim") ||
                    (track.toIntOrNull() in 1..12)
            }) { "Geçersiz sınıf veya sınav seviyesi." }
            val steps = unit.list("steps", 50)
            require(steps.isNotEmpty()) { "Anlatım adımları eksik." }
            return LocalLesson(
                id = unit.textValue("id", 100),
                title = unit.textValue("title", 200),
                subject = unit.textValue("subject", 100),
                tracks = tracks,
                summary = unit.textValue("summary", 10_000),
                steps = steps,
                keywords = unit.list("keywords", 50)
            )
        }

        @Throws(JSONException::class)
        fun validatePack(json: String): List<JSONObject> {
            // The limit counts UTF-8 bytes, not characters, so Turkish letters count as two bytes
            // each.
            require(json.toByteArray(Charsets.UTF_8).size <= 2_000_000) { "Ders paketi en fazla 2 MB olabilir." }
            // Malformed JSON or a missing "units" array throws JSONException.
            val units = JSONObject(json).getJSONArray("units")
            require(units.length() in 1..2000) { "Paket 1–2000 ders içermeli." }
            return (0 until units.length()).map { units.getJSONObject(it) }.also { parsed ->
                parsed.forEach(::parse)
                // Ids are compared as the raw strings stored in the units.
                require(parsed.map { it.getString("id") }.distinct().size == parsed.size) { "Aynı pakette tekrarlanan ders kimliği var." }
            }
        }
    }
}
