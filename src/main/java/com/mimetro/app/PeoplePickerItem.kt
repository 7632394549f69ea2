/*
 * Lets the user pick someone from state.people and then open a conversation with them through
 * model.detail. The choice lives only in this item's remembered state, where an empty string means
 * nothing is picked yet.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import org.json.JSONObject

class PeoplePickerItem(private val state: NativeState, private val model: NativeModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        var picked by remember { mutableStateOf("") }
        val people = state.people
        Picker("Yeni görüşme", picked, people.map { it.getString("id") to "${text(it, "full_name")} · ${roleLabel(text(it, "role"))}" }) { picked = it }
        // Sends peer_id plus a display name looked up again by id; if that id is no longer in
        // people, the name falls back to a generic new-message title.
        if (picked.isNotEmpty()) TextButton({ model.detail(JSONObject().put("peer_id", picked).put("name", state.people.firstOrNull { text(it, "id") == picked }?.let { text(it, "full_name") } ?: "Yeni mesaj")) }) { Text("Görüşmeyi aç") }
    }
}

// On the messages tab: a new conversation with a person from the picker.
@Composable
internal fun LazyItemScope.ConversationComposer(state: NativeState, model: NativeModel) = PeoplePickerItem(state, model)(this)
