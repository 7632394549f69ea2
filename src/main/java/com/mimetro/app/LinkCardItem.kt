/*
 * Shows a white card where a parent types a child's link code and submits it to the model. The
 * code lives in a MutableState passed in by the caller, so the text is held outside this item, and
 * the button reads the same state the field writes.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class LinkCardItem(private val linkCode: MutableState<String>, private val model: NativeModel, private val state: NativeState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Çocuğunun hesabını bağla", fontWeight = FontWeight.Bold)
                // Each keystroke replaces the shared state value, which recomposes both this field
                // and the button below.
                OutlinedTextField(linkCode.value, { linkCode.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Bağlantı kodu") }, singleLine = true)
                // Enabled only for a non-blank code while state.busy is false; the code goes to
                // model.link exactly as typed, without trimming.
                Button({ model.link(linkCode.value) }, enabled = linkCode.value.isNotBlank() && !state.busy) { Text("Bağla") }
            }
        }
    }
}

// A parent's card for linking a child with the child's code.
@Composable
internal fun LazyItemScope.StudentLinkCard(linkCode: MutableState<String>, model: NativeModel, state: NativeState) = LinkCardItem(linkCode, model, state)(this)
