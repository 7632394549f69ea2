/*
 * Renders the list item shown when no student is linked: an editorial empty message, then a button
 * that sets the shared showLink flag to true.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.EmptyLinkItem(
    showLink: MutableState<Boolean>,
) {
    EditorialEmpty(
        "Öğrencini bağlayarak başla.",
        "Bağlı öğrencinin gerçek ders ve ödev kayıtları burada görünecek.",
    )
    // The button only ever writes true, so resetting showLink is left to whatever code reads it.
    Button(
        onClick = {
            showLink.value = true
        },
        content = { Text("Öğrenci hesabını bağla") },
    )
}
