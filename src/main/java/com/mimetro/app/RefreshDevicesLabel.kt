/*
 * Renders a fixed Turkish text as a single shared composable that takes a RowScope.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped label with one shared instance.
 */
internal object RefreshDevicesLabel : @Composable (RowScope) -> Unit {
    /**
     * Because it overrides invoke, the object fits anywhere a composable function of RowScope is
     * expected.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Cihazları yenile")
    }
}
