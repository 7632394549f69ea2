/*
 * Renders one device's status card from a JSON object: a label chosen by whether the device is
 * online, the active app, the subject and topic line, and a study progress bar that appears only
 * when the device is online.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ParentDesktopDetailContent(online: Boolean, d: JSONObject) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (online) "Şu an ön planda" else "Son bildirilen uygulama", color = ParentMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppBadge(text(d, "active_app"))
            Text(text(d, "active_app").ifBlank { "Bilgi bekleniyor" }, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // Blank parts are dropped before joining, so a subject with no topic shows just the
        // subject and no dangling separator.
        val topic = listOf(text(d, "subject"), text(d, "topic")).filter { it.isNotBlank() }.joinToString(" · ")
        Text(topic.ifBlank { "Henüz ders seçilmedi" }, color = ParentMuted, fontSize = 13.sp)
        // optInt yields 0 for a missing or non-numeric key, so absent timings simply hide the bar.
        val work = d.optInt("study_seconds")
        val rest = d.optInt("remaining_seconds")
        // The positive-sum check keeps the progress division below from dividing by zero.
        if (online && work + rest > 0) {
            // For example, 1800 study seconds and 600 remaining give a fill of 0.75.
            LinearProgressIndicator({ work.toFloat() / (work + rest) }, Modifier.fillMaxWidth(), color = ParentOrange)
            // Integer division truncates, so 90 seconds shows as 1 minute.
            Text("${work / 60} dk çalışma · ${rest / 60} dk kalan", fontSize = 12.sp)
        }
    }
}
