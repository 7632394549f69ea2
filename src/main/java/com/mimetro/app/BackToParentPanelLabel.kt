/*
 * Renders a fixed Turkish label; as a RowScope extension it can only be called inside row-scoped
 * content.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.BackToParentPanelLabel() = Text("← Veli paneli")
