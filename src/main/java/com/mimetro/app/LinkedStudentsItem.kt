package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

import org.json.JSONObject

/**
 * Lazy-list item that lists each linked student as an action reporting that student, then an
 * action opening the link dialog. With an empty list, only the heading and the link action show.
 */
internal class LinkedStudentsItem(
    private val students: List<JSONObject>,
    private val model: NativeModel,
    private val showLink: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val `$composer` = p2
        val `$changed` = p3
        sourceInformation(`$composer`, "C140@15588L35,140@15746L15,140@15705L56:ParentEditorialDashboard.kt#66he6e")
        // The body runs unless the changed flags allow skipping and the composer is skipping.
        // Otherwise skipToGroupEnd keeps the previous output.
        if (`$changed` and 17 != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(2105299339, `$changed`, -1, "com.mimetro.app.ParentEditorialDashboard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ParentEditorialDashboard.kt:140)")
            }
            EditorialKicker("Bağlı öğrenciler", Color.Unspecified, `$composer`, 6, 2)
            `$composer`.startReplaceGroup(263069906)
            sourceInformation(`$composer`, "*140@15684L19,140@15646L57")
            // Each iteration opens its own remember group, so handlers are matched by position.
            // When a student moves, changedInstance sees a different object and that slot's
            // handler is rebuilt.
            for (student in students) {
                val name = text(student, "full_name")
                // Remembered click handler, rebuilt when the model or the student changes
                `$composer`.startReplaceGroup(-1633490746)
                sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
                val invalid = `$composer`.changedInstance(model) or `$composer`.changedInstance(student)
                var onClick = `$composer`.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = { model.report(student) }
                    `$composer`.updateRememberedValue(onClick)
                }
                `$composer`.endReplaceGroup()
                EditorialAction(
                    name,
                    onClick as () -> Unit,
                    `$composer`,
                    0
                )
            }
            `$composer`.endReplaceGroup()
            // Remembered once: opens the link dialog
            `$composer`.startReplaceGroup(5004770)
            sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            var onLink = `$composer`.rememberedValue()
            // There is no invalidation check, so the lambda keeps the showLink instance captured
            // on first composition.
            if (onLink === Composer.Empty) {
                onLink = { showLink.value = true }
                `$composer`.updateRememberedValue(onLink)
            }
            `$composer`.endReplaceGroup()
            EditorialAction("Öğrenci hesabını bağla", onLink as () -> Unit, `$composer`, 54)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
