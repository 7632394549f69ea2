/*
 * Draws the lazy-list row at an index from the JSONObject stored there. The card type depends on
 * state.tab, which is read on each composition. Goals, learning and subscriptions use fixed
 * layouts. Packages and records get remembered actions built from model and the item.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class TabItemContent(private val items: List<JSONObject>, private val state: NativeState, private val model: NativeModel, private val module: Module?, private val yearlyPackages: MutableState<Boolean>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index falls outside items, so the list count must match items.size.
        val item = items[index]
        // Subscriptions check active before an "expired" status. Any tab that is not listed falls
        // to RecordCard, with "◎" when module is null.
        when (state.tab) {
            "goals" -> InfoCard("Hedef rotam", "Okul: ${text(item, "target_school").ifBlank { "Belirlenmedi" }}\nHedef net: ${text(item, "target_net").ifBlank { "Belirlenmedi" }}\nTarih: ${text(item, "target_exam_date").ifBlank { "Belirlenmedi" }}")
            "packages" -> {
                // Rebuilt only when model or item changes; reading yearlyPackages.value here
                // recomposes on toggle.
                PackagePriceCard(item, yearlyPackages.value, remember(model, item) { PackagePriceAction(model, item) })
            }
            "learning" -> LearningUnitCard(item)
            "subscriptions" -> InfoCard("${text(item, "student_name")} · ${text(item, "package_name")}", "${if (item.optBoolean("active")) "Aktif" else if (text(item, "status") == "expired") "Süresi doldu" else "Etkin değil"}\nBitiş: ${text(item, "ends_at").ifBlank { if (item.optBoolean("active")) "Süresiz" else "—" }}")
            else -> RecordCard(item, module?.symbol ?: "◎", remember(state, model, item) { RecordAction(state, model, item) })
        }
    }
}
