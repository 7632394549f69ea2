package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * period is true where the list holds one period (week or month) of study, false where it holds
 * every record.
 */
internal class EditorialEmptyItem(
    private val recordsReady: Boolean,
    private val period: Boolean = false,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) =
        if (period) EditorialEmpty(
            if (recordsReady) "Bu dönemde çalışma yok." else "Ders kayıtları bekleniyor.",
            "Kaydedilen derslerin ve konuların burada görünecek.",
        ) else {
        // The title separates loaded-but-empty records from records not yet ready; the body never
        // changes.
        EditorialEmpty(
            title = if (recordsReady) "Henüz ders kaydı yok." else "Ders kayıtları bekleniyor.",
            body = "Yeni çalışmalar, ölçülen süreleriyle burada listelenir.",
        )
        }
}
