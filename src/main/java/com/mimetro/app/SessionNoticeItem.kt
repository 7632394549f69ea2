/*
 * Renders the notice at the given index with EditorialNotice. Dismissing it passes that same
 * notice object to the model's dismissNotice.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class SessionNoticeItem(private val items: List<JSONObject>, private val model: NativeModel) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val notice = items[index]
        EditorialNotice(text = notice, onDismiss = { model.dismissNotice(notice) })

    }
}
