/*
 * Labels the quiz start button with the question count capped at 20, so 35 rows show 20 and 7 rows
 * show 7.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class StartQuizButtonLabel(private val state: NativeState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("${minOf(20, state.rows.size)} soruluk testi başlat")
    }
}
