/*
 * Turns speech audio bytes into 16-bit mono samples plus a sample rate. RIFF/WAVE input is parsed
 * chunk by chunk, taking the rate from the "fmt " chunk and the samples from "data". Any other
 * input must be raw L16 or PCM, with its rate read from the MIME type. Every rejected input throws
 * IllegalArgumentException.
 */
package com.mimetro.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal data class SpeechPcm(
    val bytes: ByteArray,
    val rate: Int,
) {
    companion object {
        fun decode(raw: ByteArray, mime: String): SpeechPcm {
            // The size bound applies to both WAV and raw input, and 2 bytes is the smallest single
            // sample.
            require(raw.size in 2..8_000_000) { "Ses kaydı boş veya çok büyük." }
            if (raw.size >= 12 && raw.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF") {
                require(raw.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WAVE")
                var rate = 0
                var data: ByteArray? = null
                val wav = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                var offset = 12
                // Each RIFF chunk has an 8-byte header, a 4-byte ASCII id followed by a
                // little-endian 4-byte body size.
                while (offset + 8 <= raw.size) {
                    val size = wav.getInt(offset + 4)
                    // A declared size that runs past the end of the array is rejected before any
                    // copy is made.
                    require(size >= 0 && size <= raw.size - offset - 8)
                    val id = raw.copyOfRange(offset, offset + 4).toString(Charsets.US_ASCII)
                    when (id) {
                        "fmt " -> {
                            // Only mono 16-bit PCM is accepted.
                            require(
                                size >= 16 &&
                                    wav.getShort(offset + 8).toInt() == 1 &&
                                    wav.getShort(offset + 10).toInt() == 1 &&
                                    wav.getShort(offset + 22).toInt() == 16
                            ) { "Desteklenmeyen ses biçimi." }
                            // The sample rate field sits 4 bytes into the fmt body, after the
                            // audio format and channel count fields.
                            rate = wav.getInt(offset + 12)
                        }
                        "data" -> data = raw.copyOfRange(offset + 8, offset + 8 + size)
                    }
                    // Chunk bodies are padded to an even length, so a 17-byte chunk moves the
                    // offset by 8 + 17 + 1 = 26.
                    offset += 8 + size + (size % 2)
                }
                // A file with no "fmt " chunk leaves rate at 0 and fails here. If several "data"
                // chunks appear, the last one wins.
                require(rate in 8_000..48_000 && data != null && data.size % 2 == 0)
                return SpeechPcm(data, rate)
            }
            require(
                mime.startsWith("audio/L16", ignoreCase = true) ||
                    mime.startsWith("audio/pcm", ignoreCase = true)
            ) { "Desteklenmeyen ses biçimi." }
            // For "audio/L16;rate=16000" this yields 16000. With no rate parameter, 24000 is used.
            val rate = Regex("rate=(\\d+)")
                .find(mime)
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull() ?: 24_000
            require(rate in 8_000..48_000 && raw.size % 2 == 0)
            return SpeechPcm(raw, rate)
        }
    }
}
