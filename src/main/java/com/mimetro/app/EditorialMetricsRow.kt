/*
 * Renders a full-width row with two metrics: the measured study time for today and for the current
 * week, with an EditorialRule below it. The constructor takes the readiness flag, the session
 * records and the reference date, and invoke only reads them. Until records are ready, both values
 * show a dash instead of a duration.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.LocalDate

import org.json.JSONObject

internal class EditorialMetricsRow(
    private val recordsReady: Boolean,
    private val sessions: List<JSONObject>,
    private val today: LocalDate,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Metric(
                label = "BUGÜN",
                value = if (!recordsReady) {
                    "—"
                } else {
                    // A session whose studyDay is null never equals today, so it is left out. With
                    // no matching sessions, sumOf yields zero and durationLabel still receives a
                    // value.
                    durationLabel(sessions.filter { it.studyDay() == today }.sumOf { it.measuredSeconds() })
                },
            )
            Metric(
                label = "BU HAFTA",
                value = if (!recordsReady) {
                    "—"
                } else {
                    // Sessions from Monday of the current week up to today
                    durationLabel(
                        sessions
                            .filter {
                                val day = it.studyDay()
                                // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. On a
                                // Wednesday (3), minusDays(2) gives Monday, and both bounds are
                                // inclusive. A null day is dropped.
                                day != null && !day.isBefore(today.minusDays(today.dayOfWeek.value - 1L)) && !day.isAfter(today)
                            }
                            .sumOf { it.measuredSeconds() }
                    )
                },
            )
        }
        EditorialRule()

    }
}
