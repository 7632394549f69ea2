package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EditorialEmptyItem(private val recordsReady: Boolean) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The title separates loaded-but-empty records from records not yet ready; the body never
        // changes.
        EditorialEmpty(
            title = if (recordsReady) "Henüz ders kaydı yok." else "Ders kayıtları bekleniyor.",
            body = "Yeni çalışmalar, ölçülen süreleriyle burada listelenir.",
        )
    }
}
