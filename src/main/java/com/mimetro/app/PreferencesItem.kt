package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

import org.json.JSONObject

/**
 * Lazy-list item with notification settings, an optional study-schedule action and links to the
 * subscriptions, conversations and explore modules.
 */
internal class PreferencesItem(
    private val student: JSONObject?,
    private val model: NativeModel,
    private val selected: JSONObject
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val `$composer` = p2
        val `$changed` = p3
        sourceInformation(`$composer`, "C141@15784L28,141@15813L28,141@15966L29,141@15929L66,141@16023L29,141@15996L56,141@16084L23,141@16053L54:ParentEditorialDashboard.kt#66he6e")
        // Same skip rule as the other items: the body is skipped only when the flags allow it and
        // the composer is skipping.
        if (`$changed` and 17 != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1268504396, `$changed`, -1, "com.mimetro.app.ParentEditorialDashboard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ParentEditorialDashboard.kt:141)")
            }
            EditorialKicker("Tercihler", Color.Unspecified, `$composer`, 6, 2)
            NotificationSettingsAction(`$composer`, 0)
            // This group is opened whether or not student is null, so the slot layout after it
            // stays the same in both branches.
            `$composer`.startReplaceGroup(-737985534)
            sourceInformation(`$composer`, "141@15904L24,141@15859L69")
            // student only decides whether the action shows. The handler reports selected, and
            // only a change to model or selected rebuilds it.
            if (student != null) {
                // Remembered click handler, rebuilt when the model or the selection changes
                `$composer`.startReplaceGroup(-1633490746)
                sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
                val invalid = `$composer`.changedInstance(model) or `$composer`.changedInstance(selected)
                var onReport = `$composer`.rememberedValue()
                if (invalid || onReport === Composer.Empty) {
                    onReport = { model.report(selected) }
                    `$composer`.updateRememberedValue(onReport)
                }
                `$composer`.endReplaceGroup()
                EditorialAction("Çalışma düzeni ve cihazlar", onReport as () -> Unit, `$composer`, 6)
            }
            `$composer`.endReplaceGroup()
            // Each module handler sits in its own group, started and ended in the same order on
            // every pass. Any handler added between them needs its own start/end pair.
            `$composer`.startReplaceGroup(5004770)
            sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            val subscriptionsInvalid = `$composer`.changedInstance(model)
            var onSubscriptions = `$composer`.rememberedValue()
            if (subscriptionsInvalid || onSubscriptions === Composer.Empty) {
                // The module key is a fixed string, so only a different model instance rebuilds
                // this handler.
                onSubscriptions = { model.load("subscriptions") }
                `$composer`.updateRememberedValue(onSubscriptions)
            }
            `$composer`.endReplaceGroup()
            EditorialAction("Üyelik ve paketler", onSubscriptions as () -> Unit, `$composer`, 6)
            `$composer`.startReplaceGroup(5004770)
            sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            val conversationsInvalid = `$composer`.changedInstance(model)
            var onConversations = `$composer`.rememberedValue()
            if (conversationsInvalid || onConversations === Composer.Empty) {
                onConversations = { model.load("conversations") }
                `$composer`.updateRememberedValue(onConversations)
            }
            `$composer`.endReplaceGroup()
            EditorialAction("Mesajlar", onConversations as () -> Unit, `$composer`, 6)
            `$composer`.startReplaceGroup(5004770)
            sourceInformation(`$composer`, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            val exploreInvalid = `$composer`.changedInstance(model)
            var onExplore = `$composer`.rememberedValue()
            if (exploreInvalid || onExplore === Composer.Empty) {
                onExplore = { model.load("explore") }
                `$composer`.updateRememberedValue(onExplore)
            }
            `$composer`.endReplaceGroup()
            EditorialAction("Tüm bölümler", onExplore as () -> Unit, `$composer`, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
