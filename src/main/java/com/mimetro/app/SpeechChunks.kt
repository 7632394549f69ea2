/*
 * Splits text into speakable chunks, cutting at a sentence end, else at whitespace, else at a hard
 * limit. The first chunk is kept short (220 characters) and later ones are allowed up to 1200.
 */
package com.mimetro.app

internal fun speechChunks(text: String): List<String> {
    var remaining = text.trim()
    // Blank or whitespace-only input throws IllegalArgumentException instead of returning an empty
    // list.
    require(remaining.isNotEmpty())
    val out = mutableListOf<String>()
    while (remaining.isNotEmpty()) {
        val limit = if (out.isEmpty()) 220 else 1200
        if (remaining.length <= limit) {
            out += remaining
            break
        }
        val head = remaining.take(limit)
        // Prefer the last sentence end, then the last whitespace, then a hard cut at the limit.
        var cut = Regex("[.!?…](?:\\s|$)").findAll(head).lastOrNull()
            ?.range
            ?.last
            ?.plus(1)
            ?.takeIf { it >= 40 } ?: -1
        if (cut <= 0) cut = head.indexOfLast(Char::isWhitespace)
        if (cut <= 0) cut = limit
        // Step back one character so a surrogate pair is never split between two chunks.
        if (cut < remaining.length && remaining[cut - 1].isHighSurrogate()) cut--
        out += remaining.take(cut).trim()
        remaining = remaining.drop(cut).trimStart()
    }
    return out
}
