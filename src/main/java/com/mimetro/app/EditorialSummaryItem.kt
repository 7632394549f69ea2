/*
 * Draws a navy card that sums up one study period. It shows a week or month heading chosen by
 * monthState, the total measured time of the period rows, the session and distinct study-day
 * counts, and bars built from sessions and today. While recordsReady is false, placeholders stand
 * in for the numbers and no bars are drawn.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject

internal class EditorialSummaryItem(
    private val recordsReady: Boolean,
    private val period: List<JSONObject>,
    private val sessions: List<JSONObject>,
    private val today: LocalDate?,
    private val monthState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(shape = RoundedCornerShape(10.dp), color = EditorialNavy) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // monthState changes only this heading. The rows in period are used as given, so
                // the caller must pass rows that match the chosen range.
                EditorialKicker(if (monthState.value) "Bu ayki çalışma" else "Bu haftaki çalışma", EditorialGold)
                Text(
                    if (!recordsReady) {
                        "—"
                    } else {
                        // Adds up measuredSeconds over every period row and formats the total with
                        // durationLabel. An empty period sums to 0.
                        durationLabel(period.sumOf { measuredSeconds(it) })
                    },
                    color = EditorialGold,
                    fontSize = 39.sp,
                    fontFamily = FontFamily.Serif,
                )
                // Each row counts as one session. Days are the distinct non-null studyDay values,
                // so three rows on two dates give "3 oturum · 2 çalışma günü".
                Text(
                    if (!recordsReady) {
                        "Ders kayıtları bekleniyor"
                    } else {
                        "${period.size} oturum · ${period.mapNotNull(::studyDay).distinct().size} çalışma günü"
                    },
                    color = Color.White,
                    fontSize = 13.sp,
                )
                // today must be non-null whenever recordsReady is true, or this throws. WeekBars
                // gets the full sessions list, not period.
                if (recordsReady) WeekBars(sessions, today!!)
            }
        }
    }
}
