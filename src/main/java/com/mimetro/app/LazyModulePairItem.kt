package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LazyModulePairItem(
    private val items: List<List<Module>>,
    private val state: NativeState,
    private val model: NativeModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pair = items[index]
        // remember(model) keeps one ModelLoadReference across recompositions and builds a new one
        // only when model changes.
        ModulePair(pair, state.busy, remember(model) { ModelLoadReference(model) })
    }
}
