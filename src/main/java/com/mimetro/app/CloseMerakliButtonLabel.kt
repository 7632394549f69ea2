/*
 * Renders a fixed Turkish label for row-scoped content such as a button.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The theme's error color overrides any content color an enclosing button supplies.
 */
@Composable
fun RowScope.CloseMerakliButtonLabel() =
    Text("Meraklı’yı kapat", color = MaterialTheme.colorScheme.error)
