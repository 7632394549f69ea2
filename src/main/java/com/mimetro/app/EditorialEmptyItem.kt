package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class EditorialEmptyItem(
    private val recordsReady: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) =
        EditorialEmpty(
            if (recordsReady) "Bu dönemde çalışma yok." else "Ders kayıtları bekleniyor.",
            "Kaydedilen derslerin ve konuların burada görünecek.",
        )
}
