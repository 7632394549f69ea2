/*
 * Renders a SearchBox as a lazy-list item, bound both ways to a MutableState string. SearchField
 * applies it in the caller's item scope.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchBarItem(private val search: MutableState<String>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // Each edit is written back to search.value, so readers of that state recompose.
        SearchBox(search.value) { search.value = it }
    }
}

// The search field of explore and of the module lists.
@Composable
internal fun LazyItemScope.SearchField(search: MutableState<String>) = SearchBarItem(search)(this)
