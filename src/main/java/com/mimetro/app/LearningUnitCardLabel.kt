/*
 * Renders the label of a worked-example toggle from a shared expanded flag.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LearningUnitCardLabel(private val expanded: MutableState<Boolean>) {
  @Composable
  operator fun RowScope.invoke() {
    // Reading the state here redraws the label whenever it flips.
    Text(
      if (expanded.value) "Örneği kapat"
      else "Çözümlü örneği gör",
    )
  }
}
