/*
 * Shows a success message in small navy text.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class SuccessNoticeItem(
    private val message: String,
) {
    @Composable
     fun invoke(item: LazyItemScope) {
        // The message is fixed when the item is constructed, so a different notice needs a new
        // instance.
        Text(message, color = EditorialNavy, fontSize = 13.sp)
    }

}
