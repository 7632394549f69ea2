/*
 * Shows the package period toggle bound to yearlyPackages and writes the chosen value back so
 * recomposition reflects it.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PackagePeriodItem(
    private val yearlyPackages: MutableState<Boolean>,
) {
    @Composable
     fun invoke(item: LazyItemScope) {
        PackagePeriod(yearlyPackages.value, remember { { yearly: Boolean -> yearlyPackages.value = yearly } })
    }

}
