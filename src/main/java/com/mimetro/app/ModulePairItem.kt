/*
 * Renders the lazy-list row at an index as a ModulePair, with state.busy and a load callback bound
 * to model.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ModulePairItem(private val items: List<Any>, private val state: NativeState, private val model: NativeModel) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The unchecked cast only checks for a List; remember(model) keeps one callback until
        // model changes.
        @Suppress("UNCHECKED_CAST") ModulePair(items[index] as List<Module>, state.busy, remember(model) { ModelLoadReference(model) })
    }
}
