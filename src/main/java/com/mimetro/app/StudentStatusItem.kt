/*
 * Renders a navy status card from the current activity record, where a null record and a blank
 * field each get their own fallback text. A button that passes selected to model.report appears
 * only when student is non-null, and it is disabled while state.busy is true.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun LazyItemScope.StudentStatusItem(
    current: JSONObject?,
    student: JSONObject?,
    model: NativeModel,
    selected: JSONObject,
    state: NativeState,
) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = EditorialNavy,
        content = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only the activity values "study" and "lesson" count as active and give the green
                // dotted kicker; any other value, or a null record, gives the plain gold one.
                val active = current != null &&
                    current.text("activity") in listOf("study", "lesson")
                EditorialKicker(
                    text = if (active) "● Ders durumu güncel" else "Ders durumu",
                    color = if (active) Color(0xFF92D6AE) else EditorialGold,
                )
                // A null record shows the waiting line, while a record with a blank subject shows
                // a fixed default subject instead.
                Text(
                    text = current?.text("subject")?.ifBlank { "Meraklı" }
                        ?: "Yeni bir çalışma bekleniyor",
                    color = Color.White,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Bold,
                    fontSize = 34.sp,
                )
                // Follows the same rule as the subject: a blank topic and a missing record each
                // get a separate message.
                Text(
                    text = current?.text("topic")?.ifBlank { "Henüz ders bilgisi bildirilmedi." }
                        ?: "Öğrenci Meraklı’da çalışmaya başladığında güncellenir.",
                    color = EditorialGold,
                    fontSize = 15.sp,
                )
                // The activity line is built from the record by activityLabel and seenLabel, so
                // with no record it is left out entirely rather than filled with placeholders.
                if (current != null) {
                    Text(
                        text = "${activityLabel(current.text("activity"))} · ${seenLabel(current)}",
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                }
                // The button depends on student, not current, so it can appear even when there is
                // no activity record.
                if (student != null) {
                    TextButton(
                        onClick = {
                            model.report(selected)
                        },
                        enabled = !state.busy,
                        content = { Text("Öğrenci panelini aç →", color = EditorialGold) },
                    )
                }
            }
        })
}
