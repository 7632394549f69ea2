/*
 * Renders one homework row as a padded column of texts, switching the colors of the title,
 * subtitle and description on the completed flag so that finished work reads as muted.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun HomeworkCard(row: JSONObject, completed: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Falls back to a fixed label when due_date is blank, so the kicker line is never empty.
        EditorialKicker(
            text(row, "due_date").ifBlank { "Son tarih belirtilmedi" },
            if (completed.value) EditorialMuted else EditorialGold,
        )
        Text(text(row, "title"), color = if (completed.value) EditorialNavy else Color.White, fontSize = 28.sp, fontFamily = FontFamily.Serif)
        // Joins only the non-blank subject and topic values with a middle dot; for subject "Math"
        // and a blank topic, the line is just "Math".
        Text(listOf(text(row, "subject"), text(row, "topic")).filter { it.isNotBlank() }.joinToString(" · "), color = if (completed.value) EditorialMuted else EditorialGold)
        // The description is capped at five lines with an ellipsis, which keeps the card height
        // bounded for long text.
        Text(
            text(row, "description"),
            color = if (completed.value) EditorialNavy else Color.White,
            fontSize = 14.sp,
            lineHeight = 22.sp,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
        Text("Ödevi incele →", color = EditorialOrange, fontWeight = FontWeight.Bold)
    }
}
