/*
 * Renders the given number as 20 sp text, called within a row's scope as its content.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class PreschoolCountLabel(private val number: Int) {
  @Composable
  operator fun RowScope.invoke() {
    Text(text = "$number", fontSize = 20.sp)
  }
}
