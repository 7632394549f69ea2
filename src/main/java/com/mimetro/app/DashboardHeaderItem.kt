/*
 * Renders the dashboard list header: a small violet role caption above a large bold title that
 * depends on the active tab and the current module.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class DashboardHeaderItem(private val account: Account, private val state: NativeState, private val module: Module?) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(roleLabel(account.role).uppercase() + " ALANI", color = violet, fontSize = 10.sp, letterSpacing = 1.5.sp)
        // On home, greets by the name's first word (the whole name when it has no space);
        // elsewhere the module title wins, falling back to fixed profile or learning titles.
        Text(if (state.tab == "home") "Merhaba, ${account.name.substringBefore(' ')}" else module?.title ?: if (state.tab == "profile") "Hesabım" else "Öğrenme dünyan", color = ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}

// The dashboard list's tab title is this header.
@Composable
internal fun LazyItemScope.TabTitle(account: Account, state: NativeState, module: Module?) = DashboardHeaderItem(account, state, module)(this)
