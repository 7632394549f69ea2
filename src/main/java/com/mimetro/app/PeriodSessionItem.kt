/*
 * Draws the study session at items[index] as a lazy-list row. A click opens the row's web route
 * through model.openWeb, tagged "study:<id>".
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class PeriodSessionItem(
    private val items: List<JSONObject>,
    private val model: NativeModel
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        val row = items[index]

        // Keyed on model and row, so id and route are read once per row, not on every
        // recomposition.
        val action = remember(model, row) {
            val rowId = row.optString("id")
            val routes = row.optJSONObject("routes")
            // A missing routes object or a blank web value yields null. The semicolon keeps the
            // next block from parsing as a trailing lambda.
            val webRoute = routes?.optString("web")?.ifBlank { null };
            {
                model.openWeb(webRoute, "study:$rowId")
            }
        }

        StudyEditorialRow(row, action)
    }
}
