/*
 * Draws the row at an index, choosing its layout from state.tab, read on each call.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class JsonItem28(
    private val items: List<JSONObject>,
    private val state: NativeState,
    private val model: NativeModel,
    private val yearlyPackages: MutableState<Boolean>,
) : Lambda<Unit>(4), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val row = items[index]
        // In the subscriptions tab, optBoolean gives false when "active" is missing, so the card
        // shows "Etkin değil", and a blank ends_at shows "—". The packages tab uses yearlyPackages
        // for pricing, and any other tab gets a generic action row.
        if (state.tab == "subscriptions") InfoCard("${row.text("student_name")} · ${row.text("package_name")}", "${if (row.optBoolean("active")) "Aktif" else "Etkin değil"}\nBitiş: ${row.text("ends_at").ifBlank { "—" }}")
        else if (state.tab == "packages") PackagePriceCard(row, yearlyPackages.value) { openPackageAction(model, row) }
        else EditorialAction(rowTitle(row)) { openRowAction(state, model, row) }
    }
}
