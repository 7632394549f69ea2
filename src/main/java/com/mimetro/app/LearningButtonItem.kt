/*
 * Renders a lazy-list item holding a full-width filled button that calls model.load with
 * "learning" when clicked. StudentShortcuts builds a new LearningButtonItem and invokes it in the
 * caller's item scope.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class LearningButtonItem(private val model: NativeModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // The load runs only on click, never while composing.
        Button(onClick = { model.load("learning") }, modifier = Modifier.fillMaxWidth()) {
            Text("Öğrenme")
        }
    }
}

// A student's shortcut from home to the learning library.
@Composable
internal fun LazyItemScope.StudentShortcuts(model: NativeModel) = LearningButtonItem(model)(this)
