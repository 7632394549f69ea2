package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item holding a single action that sets showLink to true, opening the link dialog.
 */
internal class LinkStudentItem(private val showLink: MutableState<Boolean>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val `$composer` = p2
        val `$changed` = p3
        sourceInformation(`$composer`, "C145@16759L15,145@16722L52:ParentEditorialDashboard.kt#66he6e")
        if (`$changed` and 17 != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-286004279, `$changed`, -1, "com.mimetro.app.ParentEditorialDashboard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ParentEditorialDashboard.kt:145)")
            }
            // Remembered once: opens the link dialog
            `$composer`.startReplaceGroup(5004770)
            sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            var onLink = `$composer`.rememberedValue()
            // This is never rebuilt after first composition, so the lambda writes to the showLink
            // instance captured then, even if a different state object is passed later.
            if (onLink === Composer.Empty) {
                onLink = { showLink.value = true }
                `$composer`.updateRememberedValue(onLink)
            }
            `$composer`.endReplaceGroup()
            EditorialAction("Yeni öğrenci bağla", onLink as () -> Unit, `$composer`, 54)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
