/*
 * Draws one homework entry of a lazy list as a clickable rounded card. Tapping the card hands that
 * homework object to the model's openSession. The card colour follows the shared completedState,
 * and the same state object is passed on to HomeworkCard.
 */
package com.mimetro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class HomeworkItem(private val items: List<JSONObject>, private val model: NativeModel, private val completedState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val homework = items[index]
        // Reading through the delegate makes this item recompose whenever completedState changes.
        val completed by completedState
        // Incomplete homework gets the navy card, completed homework white.
        val bg = if (!completed) EditorialNavy else Color.White
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { model.openSession(homework) },
            shape = RoundedCornerShape(10.dp),
            color = bg,
        ) {
            HomeworkCard(homework, completedState)
        }

    }
}
