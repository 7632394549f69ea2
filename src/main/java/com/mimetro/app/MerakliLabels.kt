package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Each composable label is created once and held here, so every call site passes the same instance
 * instead of building a new lambda each time.
 */
internal object MerakliLabels {
    /**
     * The type narrows it to the receiver-and-arity form the caller invokes. Each label object is
     * called directly through its own invoke, inside the lambda held here.
     */
    internal val clearHistoryLabel: @Composable RowScope.() -> Unit = { ClearHistoryLabel(this) }

    /**
     * Typed with LazyItemScope, so it is only usable as an item of a lazy list, not inside a row.
     */
    internal val voiceHint: @Composable LazyItemScope.() -> Unit = { VoiceHintLabel(this) }

    internal val clearConversationLabel: @Composable RowScope.() -> Unit = { ClearConversationLabel(this) }

    internal val loadPackLabel: @Composable RowScope.() -> Unit = { LoadPackLabel(this) }

    internal val voiceSettingsLabel: @Composable RowScope.() -> Unit = { VoiceSettingsLabel(this) }

    /**
     * Takes no receiver scope, unlike the row labels, so callers invoke it with no arguments, as a
     * dialog's title or text.
     */
    internal val emptyBoardText: @Composable () -> Unit = { EmptyBoardText() }

    internal val askLabel: @Composable RowScope.() -> Unit = { AskLabel(this) }

    internal val stopLabel: @Composable RowScope.() -> Unit = { StopLabel(this) }

    internal val askWithMicLabel: @Composable RowScope.() -> Unit = { AskWithMicLabel(this) }

    internal val voiceSwitchLabel: @Composable RowScope.() -> Unit = { VoiceSwitchLabel(this) }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { CancelLabel(this) }

    internal val clearHistoryTitle: @Composable () -> Unit = { ClearHistoryTitle() }

    internal val clearHistoryText: @Composable () -> Unit = { ClearHistoryText() }

    internal val appPermissionLabel: @Composable RowScope.() -> Unit = { AppPermissionLabel(this) }

    internal val openLessonLabel: @Composable RowScope.() -> Unit = { OpenLessonLabel(this) }

    private object AppPermissionLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            Text("Uygulama kullanım izni")
        }
    }

    private object CancelLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            Text("Vazgeç")
        }
    }

    private object VoiceSettingsLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            Text("Türkçe çevrimdışı ses ayarları")
        }
    }

    private object AskWithMicLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            // White text at 13.sp on one line keeps the label from wrapping inside its button.
            Text(
                "Mikrofonla sor",
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1
            )
        }
    }

    private object StopLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            // Same size and single-line limit as the microphone label, so both buttons keep
            // matching text.
            Text("Durdur", fontSize = 13.sp, maxLines = 1)
        }
    }

    private object VoiceHintLabel {
        @Composable
        operator fun invoke(scope: LazyItemScope) {
            // Shown as a list item while voice narration plays. It names the Durdur action that
            // StopLabel draws.
            Text(
                text = "Sesli anlatım sürüyor · Durdur ile kesebilirsin",
                color = Cyan,
                fontSize = 12.sp
            )
        }
    }

    private object ClearConversationLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            Text("Konuşmayı temizle")
        }
    }

    // Title of the history clear dialog.
    private object ClearHistoryTitle {
        @Composable
        operator fun invoke() {
            Text("Konuşma geçmişi silinsin mi?")
        }
    }

    // Opens a lesson of the board's list.
    private object OpenLessonLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            Text("Aç", maxLines = 1)
        }
    }

    // Takes the free width of its row, so the switch after it stays at the end.
    private object VoiceSwitchLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            with(scope) { Text("Sesli anlatım", color = Color.White, modifier = Modifier.weight(1f)) }
        }
    }

    // Sends the written question.
    private object AskLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            Text("Sor", maxLines = 1, overflow = TextOverflow.Clip)
        }
    }

    // Text of the history clear dialog; ClearButton also empties the copy shared with the parent.
    private object ClearHistoryText {
        @Composable
        operator fun invoke() {
            Text("Bu cihazda saklanan Merakl\u0131 konuşmaların silinir. Velinle paylaşılan konuşma da boşaltılır.")
        }
    }

    // Shown on the board while no lesson or answer is on it.
    private object EmptyBoardText {
        @Composable
        operator fun invoke() {
            Text("Tahta boş. Bir soru sor ya da aşağıdaki derslerden birini aç.", color = Color(0xFFD6E0EC))
        }
    }

    // Opens the picker of a lesson pack file.
    private object LoadPackLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            Text("Ders paketi yükle")
        }
    }

    // Asks to clear the history; the dialog it opens does the clearing.
    private object ClearHistoryLabel {
        @Composable
        operator fun invoke(scope: RowScope) {
            Text("Geçmişi temizle")
        }
    }
}
