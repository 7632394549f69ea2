package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The row-scoped label, held as a single shared object.
 */
internal object LockDeviceScreenLabel : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Cihaz ekranını kilitle")
    }
}
