/*
 * Shows a filter label in orange when the shared noticeFilter state exactly equals that label, and
 * in a muted color otherwise.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.NoticeFilterLabel(label: String, noticeFilter: MutableState<String>) {
    Text(label, color = if (noticeFilter.value == label) EditorialOrange else EditorialMuted)
}
