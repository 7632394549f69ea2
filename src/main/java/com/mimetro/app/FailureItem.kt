package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

/**
 * Lazy-list item shown when an operation fails: it shows message under a fixed heading, with a
 * retry button below.
 */
internal class FailureItem(private val message: String, private val model: NativeModel, private val state: NativeState) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val `$composer` = p2
        val `$changed` = p3
        sourceInformation(`$composer`, "C87@7316L45,87@7381L31,87@7362L93:ParentEditorialDashboard.kt#66he6e")
        if (`$changed` and 17 != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1528449666, `$changed`, -1, "com.mimetro.app.ParentEditorialDashboard.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ParentEditorialDashboard.kt:87)")
            }
            EditorialEmpty("İşlem tamamlanamadı", message, `$composer`, 6)
            // Remembered retry handler, rebuilt when the model changes
            `$composer`.startReplaceGroup(5004770)
            sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            val invalid = `$composer`.changedInstance(model)
            var onRetry = `$composer`.rememberedValue()
            if (invalid || onRetry === Composer.Empty) {
                // Retry always calls refreshParentLearning, whatever operation produced message.
                onRetry = { model.refreshParentLearning() }
                `$composer`.updateRememberedValue(onRetry)
            }
            `$composer`.endReplaceGroup()
            // The retry button ignores clicks while state.busy is true, so no retry starts from
            // here while another operation runs.
            TextButton(
                onRetry as () -> Unit,
                Modifier,
                !state.busy,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$ParentEditorialDashboardKt`.`lambda$1493134433`,
                `$composer`,
                805306368,
                506
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
