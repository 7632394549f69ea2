package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.json.JSONObject

/**
 * Lazy-list item with notification settings, an optional study-schedule action and links to the
 * subscriptions, conversations and explore modules.
 */
internal class PreferencesItem(
    private val student: JSONObject?,
    private val model: NativeModel,
    private val selected: JSONObject
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            EditorialKicker("Tercihler")
            NotificationSettingsAction()
            // student only decides whether the action shows. The handler reports selected, and
            // only a change to model or selected rebuilds it.
            if (student != null) {
                // Remembered click handler, rebuilt when the model or the selection changes
                val onReport = remember(model, selected) { { model.report(selected) } }
                EditorialAction("Çalışma düzeni ve cihazlar", onReport)
            }
            // Each module handler is remembered on its own, in the same order on every pass.
            val onSubscriptions = remember(model) {
                // The module key is a fixed string, so only a different model instance rebuilds
                // this handler.
                { model.load("subscriptions") }
            }
            EditorialAction("Üyelik ve paketler", onSubscriptions)
            val onConversations = remember(model) { { model.load("conversations") } }
            EditorialAction("Mesajlar", onConversations)
            val onExplore = remember(model) { { model.load("explore") } }
            EditorialAction("Tüm bölümler", onExplore)
    }
}
