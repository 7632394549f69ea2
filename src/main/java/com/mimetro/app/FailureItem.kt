/*
 * Shows a lazy-list failure entry: an empty-state message followed by a retry button that asks the
 * model to refresh parent learning data.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class FailureItem(private val message: String, private val model: NativeModel, private val state: NativeState) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            EditorialEmpty("İşlem tamamlanamadı", message)
            // Remembered retry handler, rebuilt when the model changes
            val onRetry = remember(model) {
                { model.refreshParentLearning() }
            }
            // The button is disabled while state.busy is true, so a retry cannot be started during
            // an operation already running.
            TextButton(
                onRetry,
                Modifier,
                !state.busy,
                content = ParentEditorialLabels.retryLabel,
            )
    }
}
