/*
 * Composes the records heading, titled after the current tab's module, plus a refresh button that
 * reloads that tab and is disabled while state is busy.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RecordsHeadingItem(
    private val state: NativeState,
    private val model: NativeModel,
) {
    @Composable
     fun invoke(item: LazyItemScope) {
        val module = moduleFor(state.tab)
        // When moduleFor returns null for the tab, the heading falls back to a fixed title.
        EditorialHeading(module?.title ?: "Kayıtlar")
        TextButton(onClick = remember(model, state) { { model.load(state.tab) } }, enabled = !state.busy) { Icon(Icons.Rounded.Refresh, null); Text("Yenile") }
    }

}
