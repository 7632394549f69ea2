/*
 * Renders the parent panel heading item: a fixed kicker, then a heading built from the given name,
 * or a generic line when the name is blank.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ParentNameHeadingItem(
    name: String,
) {
    EditorialKicker("Veli paneli")
    // isBlank also catches whitespace-only names such as "  ", so these never produce a heading
    // with an empty possessive.
    EditorialHeading(
        if (name.isBlank()) {
            "Öğrenme gününe birlikte bakalım."
        } else {
            "$name’nin\nöğrenme günü."
        }
    )
}
