/*
 * Lays out a full-width toolbar row with a button on each side, and both buttons ask the model to
 * load a tab by name. The left button always loads the "explore" tab, whatever is open now. Both
 * buttons read the shared state's busy flag and stay disabled while it is set.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class NavigationRowItem(private val model: NativeModel, private val state: NativeState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            TextButton({ model.load("explore") }, enabled=!state.busy) { Text("← Keşfet") }
            // Taking weight 1f gives the spacer all the width the two buttons leave over, which
            // pushes the second button to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // Reloads the currently selected tab
            TextButton({ model.load(state.tab) }, enabled=!state.busy) { Text("Yenile") }
        }
    }
}

// The toolbar above a module's records.
@Composable
internal fun LazyItemScope.ModuleToolbar(model: NativeModel, state: NativeState) = with(NavigationRowItem(model, state)) { invoke() }
