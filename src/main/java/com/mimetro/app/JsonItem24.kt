/*
 * Draws one lazy-list row per user JSONObject, found by index in items, as an EditorialAction that
 * opens that user through model when tapped.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class JsonItem24(
    private val items: List<JSONObject>,
    private val model: NativeModel,
) : Lambda<Unit>(4), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val user = items[index]
        // The tap handler captures this row's user, so each row opens its own object.
        EditorialAction(user.text("full_name")) { openObjectAction(model, user) }
    }
}
