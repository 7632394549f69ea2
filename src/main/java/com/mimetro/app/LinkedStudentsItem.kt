package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

/**
 * Lazy-list item that lists each linked student as an action reporting that student, then an
 * action opening the link dialog. With an empty list, only the heading and the link action show.
 */
internal class LinkedStudentsItem(
    private val students: List<JSONObject>,
    private val model: NativeModel,
    private val showLink: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            EditorialKicker("Bağlı öğrenciler")
            // Each iteration opens its own remember group, so handlers are matched by position.
            // When a student moves, the key sees a different object and that slot's handler is
            // rebuilt.
            for (student in students) {
                // Remembered click handler, rebuilt when the model or the student changes
                val onClick = remember(model, student) { ReportStudentAction(model, student) }
                EditorialAction(
                    text(student, "full_name"),
                    onClick
                )
            }
            // Remembered once: opens the link dialog
            // There is no invalidation check, so the lambda keeps the showLink instance captured
            // on first composition.
            val onLink = remember { { showLink.value = true } }
            EditorialAction("Öğrenci hesabını bağla", onLink)
    }
}
