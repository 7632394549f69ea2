/*
 * Lets the user pick a person from state.people and, once one is chosen, offers a button that
 * opens a detail for that peer.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

internal class NewConversationItem(
    private val state: NativeState,
    private val model: NativeModel,
    private val recipient: MutableState<String>,
) {
    @Composable
     fun invoke(item: LazyItemScope) {
        val selected = recipient.value
        // Each option pairs a person's id with their full_name, and the callback stores the chosen
        // id in recipient.
        Picker("Yeni görüşme", selected, state.people.map { text(it, "id") to text(it, "full_name") }, remember { { id: String -> recipient.value = id } })
        if (recipient.value.isNotBlank()) {
            // The lambda reads recipient when clicked, and an id that matches no person gets the
            // picker label as its name.
            TextButton(onClick = remember(model, state) { { model.detail(JSONObject().put("peer_id", recipient.value).put("name", state.people.firstOrNull { text(it, "id") == recipient.value }?.let { text(it, "full_name") } ?: "Yeni görüşme")) } }) { EditorialMessageButtonLabel() }
        }
    }

}
