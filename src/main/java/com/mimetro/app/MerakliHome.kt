/*
 * Draws the chat transcript as a lazy column. Each turn becomes a bubble: turns whose role is
 * "user" sit on the right in purple, and every other role sits on the left in dark blue. After the
 * turns, one extra item shows the reply still being typed, and another shows the voice hint while
 * speaking. An effect scrolls to the last item whenever the turns, the partial text or the busy
 * flag changes, so the newest content stays in view.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun MerakliHome(state: State<MerakliMobileState>) {
    val list = rememberLazyListState()
    // Keyed on turn count, partial text and busy, so each new turn, each streamed piece and each
    // start or stop of work rescrolls; a change in speaking alone does not.
    LaunchedEffect(state.value.turns.size, state.value.partial, state.value.busy) {
        list.scrollToLatest()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("transcript"),
        state = list,
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The role is compared with the exact string "user", so any other value, including a
        // different case, is drawn as a reply on the left.
        items(state.value.turns) { turn ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (turn.role == "user") Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Surface(
                    modifier = Modifier.widthIn(max = 560.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(if (turn.role == "user") 0xFF443475 else 0xFF242450),
                ) {
                    Bubble(turn)
                }
            }
        }
        // Shows while busy even before any text has arrived, and also keeps showing leftover
        // partial text after busy turns false.
        if (state.value.busy || state.value.partial.isNotBlank()) {
            item { TypingIndicator(state) }
        }
        if (state.value.speaking) {
            // The label is passed directly as the item's content lambda.
            item(content = MerakliLabels.voiceHint)
        }
    }
}

@Composable
private fun Bubble(turn: MerakliTurn) {
    Text(turn.text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = Color.White)
}

/**
 * The reply still arriving, in a bubble of its own; before its first piece only the typing note
 * shows.
 */
@Composable
private fun TypingIndicator(state: State<MerakliMobileState>) {
    Surface(
        modifier = Modifier.widthIn(max = 560.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF242450),
    ) {
        // ifBlank treats whitespace-only partial text as not yet arrived, so the placeholder stays
        // until real text comes.
        Text(
            state.value.partial.ifBlank { "Merakl\u0131 yazıyor…" },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = if (state.value.partial.isBlank()) Color(0xFFD6E0EC) else Color.White,
        )
    }
}

/**
 * Scrolls to the last item: the newest turn, or the typing or speaking item after it.
 */
private suspend fun LazyListState.scrollToLatest() {
    // For example, two turns plus the typing item give 3 items, so this scrolls to index 2; an
    // empty list gives -1 and no scroll happens.
    val last = layoutInfo.totalItemsCount - 1
    if (last >= 0) animateScrollToItem(last)
}
