package com.mimetro.app

/**
 * What MerakliMobileModel shows: the transcript, the reply being streamed, the board text and the
 * voice state. label names where the current answer comes from.
 */
data class MerakliMobileState(
    val turns: List<MerakliTurn> = emptyList(),
    // Streamed text of the reply still arriving; it becomes a turn when the reply ends.
    val partial: String = "",
    val busy: Boolean = false,
    val listening: Boolean = false,
    val speaking: Boolean = false,
    // Loudness of the voice in 0..1, read by the orb.
    val audioLevel: Float = 0f,
    val progress: Float = 0f,
    val error: String? = null,
    // The board: the latest lesson, lesson step or online answer.
    val reply: String = "",
    val label: String = "",
)
