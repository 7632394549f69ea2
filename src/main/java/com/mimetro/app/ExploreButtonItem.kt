/*
 * Renders a lazy-list item holding a full-width outlined button that calls model.load with
 * "explore" when clicked. HomeFooter builds a new ExploreButtonItem and invokes it with its own
 * LazyItemScope.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ExploreButtonItem(private val model: NativeModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // The load runs only on click, not during composition.
        OutlinedButton(onClick = { model.load("explore") }, modifier = Modifier.fillMaxWidth()) {
            Text("Keşfet")
        }
    }
}

// Home ends with the way to every section.
@Composable
internal fun LazyItemScope.HomeFooter(model: NativeModel) = ExploreButtonItem(model)(this)
