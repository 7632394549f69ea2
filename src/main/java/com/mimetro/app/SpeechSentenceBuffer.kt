/*
 * Collects streamed answer text and hands back each sentence once it is complete. `received` holds
 * all text so far and `consumed` marks how much of it has already been returned. Call append for
 * each streamed delta and finish once with the full answer, which also flushes any tail that has
 * no terminator.
 */
package com.mimetro.app

internal class SpeechSentenceBuffer {
    private var received = ""
    private var consumed = 0

    fun append(delta: String): List<String> {
        received += delta
        return drain(final = false)
    }

    fun finish(answer: String): List<String> {
        // The final answer must extend what was streamed, otherwise consumed offsets would point
        // into different text.
        require(answer.startsWith(received)) { "Yanıt akışı eşleşmedi." }
        received = answer
        return drain(final = true)
    }

    private fun drain(final: Boolean): List<String> {
        val spoken = mutableListOf<String>()
        while (consumed < received.length) {
            var pending = received.substring(consumed)
            // A boundary needs whitespace after the punctuation, so for "Hi. Ther" it is 3 and
            // "Hi." is returned, while "Hi." alone waits for more text.
            val boundary = Regex("[.!?…](?=\\s)").find(pending)?.range?.last
                ?.plus(1)
                ?: if (final) pending.length else if (pending.length > 240) {
                    pending.take(220).lastIndexOf(' ').takeIf { it > 0 }
                } else {
                    null
                }
            if (boundary == null) break
            pending = pending.take(boundary).trim()
            consumed += boundary
            // Skipping whitespace here keeps the next pending string starting at a word.
            while (consumed < received.length && received[consumed].isWhitespace()) consumed++
            if (pending.isNotEmpty()) spoken += pending
        }
        return spoken
    }
}
