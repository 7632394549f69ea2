/*
 * Composes a button with an add-person icon that asks the model to start editing a new record and
 * is disabled while state is busy.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class NewRecordItem(
    private val model: NativeModel,
    private val state: NativeState,
) {
    @Composable
     fun invoke(item: LazyItemScope) {
        // Keying on model lets the click lambda be reused across recompositions.
        Button(onClick = remember(model) { { model.edit() } }, enabled = !state.busy) { Icon(Icons.Rounded.PersonAdd, null); Text("Kayıt oluştur") }
    }

}
