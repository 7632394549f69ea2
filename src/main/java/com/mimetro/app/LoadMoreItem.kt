/*
 * Composes a button that asks the model for more rows and is disabled while state is busy.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LoadMoreItem(
    private val model: NativeModel,
    private val state: NativeState,
) {
    @Composable
     fun invoke(item: LazyItemScope) {
        // Keying on model keeps the bound reference stable across recompositions.
        TextButton(onClick = remember(model) { model::more }, enabled = !state.busy) { Text("Daha fazla getir") }
    }

}
