package com.mimetro.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Speaks a student's online answer with the cloud teacher voice. Each chunk's audio comes from
 * POST /mobile/merakli/speech as 16-bit mono PCM at 24 kHz and is played with AudioTrack; stop()
 * cuts it at once. Speaking and errors are reported through the callbacks, on the scope's thread.
 */
internal class CloudTeacherVoice(
  context: Context,
  private val scope: CoroutineScope,
  private val changed: (Boolean) -> Unit,
  private val failed: (String) -> Unit,
) {
  private val appContext = context.applicationContext
  private var job: Job? = null
  private var track: AudioTrack? = null
  // Bumped on every stop, so audio of an older answer that arrives late is never played.
  @Volatile private var generation = 0

  fun speak(text: String) {
    stop()
    val chunks = cloudSpeechChunks(text)
    if (chunks.isEmpty()) return
    val current = generation
    changed(true)
    job = scope.launch {
      try {
        // Chunks are fetched and played in order; the next one is asked for when one ends.
        for (chunk in chunks) {
          val pcm = withContext(Dispatchers.IO) { fetch(chunk) }
          if (current != generation) return@launch
          withContext(Dispatchers.IO) { play(pcm, current) }
        }
        if (current == generation) changed(false)
      } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (current != generation) return@launch
        changed(false)
        failed(error.message ?: "Öğretmen sesi çalınamadı.")
      }
    }
  }

  fun stop() {
    synchronized(this) {
      generation += 1
      // pause and flush drop what is buffered, so the voice ends now rather than after the buffer.
      track?.run { pause(); flush() }
    }
    job?.cancel()
    job = null
    changed(false)
  }

  private fun fetch(chunk: String): ByteArray {
    // The answer carries the audio as base64 with its mime type, e.g. "audio/L16;rate=24000".
    val answer = NativeApi(SessionStore(appContext)).request("/mobile/merakli/speech", JSONObject().put("text", chunk))
    return decodeTeacherPcm(answer.optString("mime"), Base64.decode(answer.optString("audio"), Base64.DEFAULT))
  }

  private suspend fun play(pcm: ByteArray, current: Int) {
    val buffer = maxOf(AudioTrack.getMinBufferSize(24_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 9_600)
    val output = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setAudioFormat(AudioFormat.Builder().setSampleRate(24_000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(buffer)
      .build()
    synchronized(this) {
      if (current != generation) { output.release(); return }
      track = output
    }
    try {
      output.play()
      var offset = 0
      // A blocking write returns early once stop() pauses the track.
      while (offset < pcm.size && current == generation) {
        val written = output.write(pcm, offset, minOf(4_800, pcm.size - offset))
        check(written >= 0) { "Öğretmen sesi çalınamadı." }
        offset += written
      }
      // The last buffer still plays after the final write; 48 bytes are one millisecond.
      if (current == generation) delay(buffer / 48L)
    } finally {
      synchronized(this) {
        if (track === output) track = null
        output.release()
      }
    }
  }
}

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
