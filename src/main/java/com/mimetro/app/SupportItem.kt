package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Lazy-list item with the help-centre module, the privacy action, a logout button and the version
 * label.
 */
internal class SupportItem(private val model: NativeModel, private val state: NativeState) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val `$composer` = p2
        val `$changed` = p3
        sourceInformation(`$composer`, "C142@16130L25,142@16189L31,142@16156L64,142@16221L15,142@16256L13,142@16237L94,142@16332L89:ParentEditorialDashboard.kt#66he6e")
        if (`$changed` and 17 != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(431709453, `$changed`, -1, "com.mimetro.app.ParentEditorialDashboard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ParentEditorialDashboard.kt:142)")
            }
            EditorialKicker("Destek", Color.Unspecified, `$composer`, 6, 2)
            `$composer`.startReplaceGroup(5004770)
            sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            val supportInvalid = `$composer`.changedInstance(model)
            var onSupport = `$composer`.rememberedValue()
            if (supportInvalid || onSupport === Composer.Empty) {
                // Loads the support_tickets module and is rebuilt only when model is a different
                // instance.
                onSupport = { model.load("support_tickets") }
                `$composer`.updateRememberedValue(onSupport)
            }
            `$composer`.endReplaceGroup()
            EditorialAction("Yardım merkezi", onSupport as () -> Unit, `$composer`, 6)
            PrivacyAction(`$composer`, 0)
            // Remembered reference to model.logout, rebuilt when the model changes
            `$composer`.startReplaceGroup(5004770)
            sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            val logoutInvalid = `$composer`.changedInstance(model)
            var onLogout = `$composer`.rememberedValue()
            if (logoutInvalid || onLogout === Composer.Empty) {
                // Bound reference to logout on the model current at build time. A new model makes
                // changedInstance true, so the reference is rebuilt against it.
                onLogout = model::logout
                `$composer`.updateRememberedValue(onLogout)
            }
            `$composer`.endReplaceGroup()
            // The button ignores clicks while state.busy is true.
            TextButton(
                onLogout as () -> Unit,
                Modifier,
                !state.busy,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$ParentEditorialDashboardKt`.`lambda$1637874954`,
                `$composer`,
                805306368,
                506
            )
            // The version text is a literal here and reads no build value, so it changes only when
            // edited in this call.
            Text(
                text = "Okulum Mobil · 1.7.3",
                modifier = Modifier,
                color = EditorialMuted,
                fontSize = 11.sp,
                composer = `$composer`,
                changed = 3456,
                changed1 = 0,
                default = 131058
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
