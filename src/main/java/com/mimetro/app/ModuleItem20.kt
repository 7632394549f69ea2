/*
 * Draws the Module found by index in items as an EditorialAction titled with module.title; tapping
 * it opens that module through model.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Lambda

class ModuleItem20(
    private val items: List<Module>,
    private val model: NativeModel,
) : Lambda<Unit>(4), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val module = items[index]
        EditorialAction(module.title) { openModuleAction(model, module) }
    }
}
