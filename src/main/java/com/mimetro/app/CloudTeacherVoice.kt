package com.mimetro.app

import java.util.Locale

/**
 * Splits trimmed text into chunks of at most 1000 chars; blank input gives an empty list.
 */
fun cloudSpeechChunks(text: String): List<String> {
  var rest = text.trim()
  val chunks = mutableListOf<String>()
  while (rest.isNotEmpty()) {
    var end = minOf(rest.length, 1000)
    if (end < rest.length) {
      // Cuts at the last space after index 500, otherwise hard-cuts at 1000.
      rest.lastIndexOf(' ', end).takeIf { it > 500 }?.let { end = it }
      // Never split a surrogate pair across two chunks.
      if (rest[end - 1].isHighSurrogate()) end--
    }
    chunks.add(rest.substring(0, end).trim())
    rest = rest.substring(end).trimStart()
  }
  return chunks
}

fun decodeTeacherPcm(mime: String, raw: ByteArray): ByteArray {
  require(raw.isNotEmpty() && raw.size <= 6_000_000) { "Geçersiz ses boyutu." }
  val kind = mime.substringBefore(';').trim().lowercase(Locale.ROOT)
  return when (kind) {
    "audio/l16", "audio/pcm" -> {
      // A missing rate parameter is accepted; any other rate is rejected.
      Regex("""(?:^|;)\s*rate=(\d+)""", RegexOption.IGNORE_CASE).find(mime)?.groupValues?.get(1)
        ?.let { require(it == "24000") { "Desteklenmeyen ses hızı." } }
      // 16-bit samples need an even byte count.
      require(raw.isNotEmpty() && raw.size % 2 == 0)
      raw
    }
    "audio/wav", "audio/x-wav" -> wavPcm(raw)
    else -> throw IllegalArgumentException("Desteklenmeyen ses biçimi.")
  }
}

private fun wavPcm(bytes: ByteArray): ByteArray {
  require(bytes.size >= 12 && bytes.readFourCc(0) == "RIFF" && bytes.readFourCc(8) == "WAVE")
  var offset = 12
  var format = false
  var pcm: ByteArray? = null
  while (offset + 8 <= bytes.size) {
    val size = bytes.readU32(offset + 4)
    // Chunk size is read as Long, so a huge value fails here instead of overflowing.
    require(size <= bytes.size - offset - 8)
    when (bytes.readFourCc(offset)) {
      "fmt " -> {
        // Only mono 16-bit PCM at 24 kHz is accepted.
        require(size >= 16 && bytes.readU16(offset + 8) == 1 && bytes.readU16(offset + 10) == 1)
        // Sample rate is at chunk offset 12, bits per sample at 22.
        require(bytes.readU32(offset + 12) == 24_000L && bytes.readU16(offset + 22) == 16)
        format = true
      }
      "data" -> pcm = bytes.copyOfRange(offset + 8, offset + 8 + size.toInt())
    }
    // Chunks are padded to an even length.
    offset += 8 + size.toInt() + (size.toInt() and 1)
  }
  require(format)
  val data = requireNotNull(pcm)
  require(data.isNotEmpty() && data.size % 2 == 0)
  return data
}

private fun ByteArray.readFourCc(offset: Int) = String(this, offset, 4, Charsets.US_ASCII)
private fun ByteArray.readU16(offset: Int) =
  (this[offset].toInt() and 255) or ((this[offset + 1].toInt() and 255) shl 8)
private fun ByteArray.readU32(offset: Int) =
  (0..3).fold(0L) { value, index -> value or ((this[offset + index].toLong() and 255) shl (8 * index)) }
