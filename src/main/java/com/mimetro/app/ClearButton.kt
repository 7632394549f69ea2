/*
 * Red text button that clears the model, reopens it for the given account (possibly null),
 * replaces the device conversation with an empty array, then resets the clear flag.
 */
package com.mimetro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.json.JSONArray

@Composable internal fun ClearButton(model: MerakliMobileModel, account: Account?, clear: MutableState<Boolean>) =
    TextButton({ model.clear(); model.open(account); MerakliDeviceControl.conversation = JSONArray(); clear.value = false }) { Text("Temizle", color = Color(0xFFFF8A8A)) }
