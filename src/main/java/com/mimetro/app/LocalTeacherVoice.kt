/*
 * Narrates text through Android TextToSpeech once the asynchronous engine start has picked a
 * voice. Text given before the start finishes waits in pending and is replayed by onEngineInit.
 * Each queued chunk gets an id "generation-sequence" kept in activeIds. The progress callbacks act
 * only on ids still in that set, so stop(), which clears the set and bumps generation, makes later
 * callbacks for old speech do nothing. Speaking state goes out through changed, and failure
 * through unavailable.
 */
package com.mimetro.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

// Local text-to-speech narrator; only installed offline Turkish voices are used.
internal class LocalTeacherVoice(
    context: Context,
    private val changed: (Boolean) -> Unit,
    private val unavailable: () -> Unit = {}
) {
    // Engine callbacks come on other threads; each is posted here before it reads or changes the
    // fields.
    private val main = Handler(Looper.getMainLooper())
    private var engine: TextToSpeech? = null
    private var ready = false
    // Set once the start callback has run, even on failure; ready is true only when a voice was
    // actually set.
    private var initialized = false
    private var closed = false
    private val pending = mutableListOf<String>()
    private val activeIds = mutableSetOf<String>()
    // Bumped by stop, so ids queued after a stop differ from older ones ("0-3" versus "1-4");
    // sequence is never reset.
    private var generation = 0
    private var sequence = 0

    init {
        engine = TextToSpeech(context) { status -> main.post { onEngineInit(status) } }
        engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                main.post {
                    if (utteranceId in activeIds) changed(true)
                }
            }

            override fun onDone(utteranceId: String) {
                main.post {
                    // remove is true only for a still-active id, and changed(false) follows when
                    // the last chunk finishes.
                    if (activeIds.remove(utteranceId)) changed(activeIds.isNotEmpty())
                }
            }

            @Deprecated("Android callback")
            override fun onError(utteranceId: String) {
                main.post {
                    if (utteranceId in activeIds) {
                        // An error on a current utterance cancels all speech before reporting
                        // unavailable.
                        stop()
                        unavailable()
                    }
                }
            }
        })
    }

    private fun onEngineInit(status: Int) {
        // A close before the engine has started makes this late callback do nothing.
        if (closed) return
        initialized = true
        val speaker = engine
        if (status == TextToSpeech.SUCCESS && speaker != null) {
            // Keeps Turkish voices that need no network and are not flagged as not installed, then
            // takes the highest quality.
            val selected: Voice? = speaker.voices
                ?.filter {
                    it.locale.language == "tr" &&
                        !it.isNetworkConnectionRequired &&
                        it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true
                }
                ?.maxByOrNull { it.quality }
            if (selected != null) {
                // With no matching voice, or a failed setVoice, ready stays false and later
                // enqueue calls return false.
                ready = speaker.setVoice(selected) == TextToSpeech.SUCCESS
                speaker.setSpeechRate(1.05f)
            }
        }
        val spoken = pending.toList()
        pending.clear()
        // Buffered text replays through enqueue; if no voice is ready, waiting callers are told
        // speech stopped and is unavailable.
        if (ready) spoken.forEach(::enqueue) else if (spoken.isNotEmpty()) {
            changed(false)
            unavailable()
        }
    }

    fun enqueue(text: String): Boolean {
        // Returns true when text was buffered or queued, false when it was refused.
        if (closed || text.isBlank()) return false
        if (!initialized) {
            pending += text
            return true
        }
        if (!ready) return false
        speechChunks(text).forEach { chunk ->
            val id = "$generation-${sequence++}"
            activeIds += id
            // QUEUE_ADD plays the chunk after anything already queued.
            if (engine?.speak(chunk, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.ERROR) {
                // An error cancels every chunk, including the ones this call already queued.
                stop()
                return false
            }
        }
        changed(true)
        return true
    }

    fun speak(text: String): Boolean {
        // Unlike enqueue, which appends, speak first clears whatever is playing or pending.
        stop()
        return enqueue(text)
    }

    fun stop() {
        generation++
        pending.clear()
        activeIds.clear()
        engine?.stop()
        // Called even when nothing was playing, so listeners always get a final false.
        changed(false)
    }

    fun close() {
        closed = true
        stop()
        // closed stays set, so later enqueue calls return false after shutdown.
        engine?.shutdown()
    }
}
