/*
 * Lets the user open a dropdown of students from an outlined button, with the shared studentMenu
 * flag deciding whether the menu is expanded.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun LazyItemScope.StudentMenuItem(
    students: List<JSONObject>,
    state: NativeState,
    studentMenu: MutableState<Boolean>,
    name: String,
    model: NativeModel,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The button is disabled when there are no students or while state is busy, so the menu
        // cannot be opened then.
        OutlinedButton(
            onClick = { studentMenu.value = true },
            enabled = students.isNotEmpty() && !state.busy,
            shape = RoundedCornerShape(9.dp),
        ) {
            StudentMenuButtonLabel(name)
        }
        // Dismissing sets studentMenu back to false, and StudentMenuEntries receives the same flag
        // and model.
        DropdownMenu(expanded = studentMenu.value, onDismissRequest = { studentMenu.value = false }) {
            StudentMenuEntries(students, model, studentMenu)
        }
    }
}
