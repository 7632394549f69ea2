package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Lazy-list item with the help-centre module, the privacy action, a logout button and the version
 * label.
 */
internal class SupportItem(private val model: NativeModel, private val state: NativeState) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            EditorialKicker("Destek")
            val onSupport = remember(model) {
                // Loads the support_tickets module and is rebuilt only when model is a different
                // instance.
                { model.load("support_tickets") }
            }
            EditorialAction("Yardım merkezi", onSupport)
            PrivacyAction()
            // Remembered reference to model.logout, rebuilt when the model changes
            // Bound reference to logout on the model current at build time. A new model makes
            // the key change, so the reference is rebuilt against it.
            val onLogout = remember(model) { model::logout }
            // The button ignores clicks while state.busy is true.
            TextButton(
                onLogout,
                Modifier,
                !state.busy,
                content = ParentEditorialLabels.signOutLabel,
            )
            Text(
                text = "Okulum Mobil · ${BuildConfig.VERSION_NAME}",
                modifier = Modifier,
                color = EditorialMuted,
                fontSize = 11.sp,
            )
    }
}
