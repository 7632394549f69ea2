/*
 * Shows how many homework rows have a "status" text equal to "tamamlandi". The label is orange
 * while completedState is true and muted otherwise.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class DoneCountText(
    private val homework: List<JSONObject>,
    private val completedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only an exact match counts. PendingCountText counts every other row, so for the same
        // list the two numbers add up to homework.size.
        val done = homework.count { text(it, "status") == "tamamlandi" }
        Text(
            "Tamamlanan $done",
            color = if (completedState.value) EditorialOrange else EditorialMuted,
        )
    }
}
