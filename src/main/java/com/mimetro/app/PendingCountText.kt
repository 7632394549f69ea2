/*
 * Shows how many homework rows have a "status" text other than "tamamlandi". Its colours are the
 * reverse of DoneCountText: orange while completedState is false, muted when true.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PendingCountText(
    private val homework: List<JSONObject>,
    private val completedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Any other status counts as pending. For example, 5 rows with 2 completed give "Bekleyen
        // 3".
        val pending = homework.count { text(it, "status") != "tamamlandi" }
        Text(
            "Bekleyen $pending",
            color = if (completedState.value) EditorialMuted else EditorialOrange,
        )
    }
}
