/*
 * Renders the confirm button for linking: a click clears showLink and passes the entered code to
 * model.link. The button is enabled only while code is not blank and state is not busy.
 */
package com.mimetro.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LinkConfirmButton(
    private val model: NativeModel,
    private val state: NativeState,
    private val showLink: MutableState<Boolean>,
    private val code: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Keyed on model alone, the lambda reads code.value when clicked, so it sends the latest
        // text.
        val action = remember(model) {
            {
                showLink.value = false
                model.link(code.value)
            }
        }

        TextButton(
            onClick = action,
            enabled = code.value.isNotBlank() && !state.busy,
            content = ParentEditorialLabels.linkLabel
        )
    }

}
