/*
 * Draws the top bar of the parent screen, with the brand logo on the left and a notification bell
 * on the right. Tapping the bell asks the model to load the "notifications" view. The bell is
 * disabled while state.busy is set, so it can't start a new load while another is in progress.
 */
package com.mimetro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ParentEditorialHeader(model: NativeModel, state: NativeState) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.brand_logo),
            contentDescription = "MimeTro",
            modifier = Modifier.width(188.dp).height(54.dp),
        )
        // A weight of 1f makes the spacer take all the leftover width, so the bell sits at the
        // right edge even though the row uses Arrangement.Start.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = { model.load("notifications") }, enabled = !state.busy) {
            // The button has no text, so this contentDescription is the only accessible label for
            // the bell.
            Icon(Icons.Outlined.NotificationsNone, contentDescription = "Bildirimler", tint = Color.White, modifier = Modifier.padding(end = 2.dp).width(23.dp).height(23.dp))
        }
    }
}
