/*
 * Tab label text in a row. When the shared tab state equals this label, it is drawn bold in Cyan;
 * otherwise it uses normal weight in a fixed paler colour. Labels are matched by their text, so
 * tabs with equal labels highlight together.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable internal fun RowScope.TabButtonLabel(label: String, tab: MutableState<String>) =
    Text(label, color = if (tab.value == label) Cyan else Color(0xFFBDB4DA), fontWeight = if (tab.value == label) FontWeight.Bold else FontWeight.Normal)
