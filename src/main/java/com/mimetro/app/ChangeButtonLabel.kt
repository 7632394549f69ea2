package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The explicit ParentOrange replaces the content color that an enclosing button would otherwise
 * supply.
 */
@Composable
fun RowScope.ChangeButtonLabel() = Text("Değiştir", color = ParentOrange)
