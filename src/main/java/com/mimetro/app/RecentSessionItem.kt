/*
 * Draws the study session at items[index] as a lazy-list row. Its click action is a
 * RecentSessionAction built over model.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class RecentSessionItem(
    private val items: List<JSONObject>,
    private val model: NativeModel
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        val row = items[index]

        // Keyed only on model, so the action is built without this row's data.
        val action = remember(model) {
            RecentSessionAction(model)
        }

        StudyEditorialRow(row, action)
    }
}
