/*
 * Sets the shared clear flag back to false without touching the model, so nothing gets cleared.
 */
package com.mimetro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun CancelButton(clear: MutableState<Boolean>) =
    TextButton({ clear.value = false }) { Text("Vazgeç") }
