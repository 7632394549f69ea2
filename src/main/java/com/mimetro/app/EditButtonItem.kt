/*
 * Draws a full-width button that hands a JSON record to the model's editor and is disabled while
 * the state is busy. On the goals tab it edits the first loaded row, or an empty object when there
 * are no rows. On any other tab it always passes an empty object, so the editor starts a new
 * record, and the label changes to match.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

class EditButtonItem(private val state: NativeState, private val model: NativeModel) {
    @Composable
    operator fun LazyItemScope.invoke() = Button({model.edit(if (state.tab=="goals") state.rows.firstOrNull() ?: JSONObject() else JSONObject())}, modifier=Modifier.fillMaxWidth(), enabled=!state.busy) { Text(if (state.tab=="goals") "Hedefimi d\u00fczenle" else "+ Yeni kay\u0131t") }
}
