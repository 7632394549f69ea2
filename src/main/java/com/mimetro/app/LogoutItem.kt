/*
 * Shows the profile's closing actions: a sign-out button that is disabled while the state is busy,
 * then a small violet caption with the app's version name. Both elements are emitted straight into
 * the calling lazy item, one after the other.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LogoutItem(private val model: NativeModel, private val state: NativeState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Passing the function reference means a tap calls the model's logout with no arguments.
        Button(model::logout, modifier=Modifier.fillMaxWidth(), enabled=!state.busy) { Text("Çıkış yap") }
        // The version comes from BuildConfig.VERSION_NAME, which is generated at build time, so
        // the caption always shows the installed build's version.
        Text("Merakl\u0131 \u00b7 ${BuildConfig.VERSION_NAME}", Modifier.padding(top=14.dp), color=violet, fontSize=11.sp)
    }
}

// The profile's actions: sign out and the version line.
@Composable
internal fun LazyItemScope.ProfileActions(model: NativeModel, state: NativeState) = with(LogoutItem(model, state)) { invoke() }
