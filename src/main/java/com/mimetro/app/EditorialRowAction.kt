/*
 * Row click handler that opens the row as a conversation on the conversations tab and as a detail
 * on any other tab.
 */
package com.mimetro.app

import org.json.JSONObject

internal class EditorialRowAction(
    private val state: NativeState,
    private val model: NativeModel,
    private val row: JSONObject,
) : () -> Unit {
    override fun invoke() { if (state.tab == "conversations") model.conversation(row) else model.detail(row) }

}
