/*
 * Renders the bottom tab bar for the parent screens from a fixed list of four key-label pairs. A
 * tab counts as selected when its key equals state.tab. Tapping a tab calls model.load with that
 * key. All tabs are disabled while state.busy is set.
 */
package com.mimetro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ParentEditorialTabs(state: NativeState, model: NativeModel) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // The first part of each pair is the key passed to model.load and compared with state.tab.
        // The second part is only the text shown under the icon.
        listOf("home" to "Özet", "study_sessions" to "Çalışmalar", "homework" to "Ödevler", "profile" to "Hesabım").forEach { (tab, label) ->
            val selected = state.tab == tab
            // Every column gets weight(1f), so the row is split evenly among the four tabs. Using
            // selectable with Role.Tab exposes each tab's selected state to accessibility
            // services.
            Column(
                Modifier
                    .weight(1f)
                    .selectable(
                        selected = selected,
                        enabled = !state.busy,
                        role = Role.Tab,
                        onClick = { model.load(tab) },
                    )
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                NavGlyph(tab, if (selected) EditorialGold else Color.White)
                Text(label, color = Color.White, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                // The underline is always laid out at 26 by 3 dp, and only its colour changes.
                // Because of this, selecting a different tab doesn't shift the layout.
                Box(
                    Modifier
                        .width(26.dp)
                        .height(3.dp)
                        .background(if (selected) EditorialOrange else Color.Transparent, RoundedCornerShape(2.dp)),
                )
            }
        }
    }
}
