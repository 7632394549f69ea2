package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Lazy-list item holding a single action that sets showLink to true, opening the link dialog.
 */
internal class LinkStudentItem(private val showLink: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            // Remembered once: opens the link dialog
            // This is never rebuilt after first composition, so the lambda writes to the showLink
            // instance captured then, even if a different state object is passed later.
            val onLink = remember { { showLink.value = true } }
            EditorialAction("Yeni öğrenci bağla", onLink)
    }
}
