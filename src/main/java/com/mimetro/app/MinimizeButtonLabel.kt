/*
 * Renders a fixed Turkish label in the inherited color, callable only within a RowScope.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MinimizeButtonLabel() = Text("Görev çubuğuna indir")
