package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// Label of the show/hide toggle button on the login screen.
internal class VisibilityToggleLabel(private val visible: MutableState<Boolean>) {
    /**
     * Reads visible.value, so the label recomposes whenever the toggle changes.
     */
    @Composable
    fun RowScope.Label() {
        Text(
            text = if (visible.value) "Gizle" else "Göster",
            fontSize = 11.sp
        )
    }
}
