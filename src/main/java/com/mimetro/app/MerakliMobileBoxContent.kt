/*
 * Renders the main content area for whichever tab tabState names, sizing the layout from the
 * surrounding BoxWithConstraints. The caller owns every state, the model and the callbacks; this
 * class hands them on to MerakliBoard, MerakliHome and MerakliSharingSettings. Its own controls
 * write only clearState and voiceState, and they also call model.stopAudio, packPicker.launch and
 * context.startActivity. Because invoke reads tabState.value, state.value and voiceState.value
 * during composition, changing any of them recomposes the content.
 */
package com.mimetro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: every field is passed in, so one instance can be rebuilt on each
 * recomposition without losing anything.
 */
internal class MerakliMobileBoxContent(
        private val trackState: MutableState<String>,
        private val model: MerakliMobileModel,
        private val lessonState: MutableState<String>,
        private val state: State<MerakliMobileState>,
        private val voiceState: MutableState<Boolean>,
        private val tabState: MutableState<String>,
        private val clearState: MutableState<Boolean>,
        private val packPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
        private val context: Context,
        private val account: Account?,
        private val listen: () -> Unit,
) {
    /**
     * Being an operator, the caller can write content(this) inside a BoxWithConstraints block. At
     * maxWidth 720.dp tablet is true; at 360.dp it is false.
     */
    @Composable
    operator fun invoke(box: BoxWithConstraintsScope) {
        // Wide screens show the home and the board side by side.
        val tablet = box.maxWidth >= 700.dp
        // Kept as a composable lambda so the same board call serves both the "Dersim" tablet row
        // and the "Tahta" tab.
        val panel =
                @Composable {
                    MerakliBoard(
                            trackState = trackState,
                            model = model,
                            lessonState = lessonState,
                            state = state,
                            voiceState = voiceState,
                            listen = listen,
                    )
                }
        val home =
                @Composable {
                    MerakliHome(
                            state = state,
                    )
                }
        // Only the three exact strings match; any other value, including an empty string, falls
        // through to the settings column.
        when (tabState.value) {
            "Dersim" -> {
                if (tablet) {
                    // The two equal weights split the width left after the 18.dp gap. At 800.dp
                    // each pane gets (800 - 18) / 2 = 391.dp.
                    Row(
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.TopStart,
                        ) { home() }
                        Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.TopStart,
                        ) { panel() }
                    }
                } else {
                    // On narrow screens only the home shows here; the board is reached through the
                    // "Tahta" tab instead.
                    home()
                }
            }
            "Tahta" -> {
                panel()
            }
            "Geçmiş" -> {
                Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Turns are drawn in list order. With an empty list, only the clear button
                    // appears.
                    for (turn in state.value.turns) {
                        Surface(
                                shape = RoundedCornerShape(18.dp),
                                color = Color(if (turn.role == "user") 0xFF43366C else 0xFF242450),
                        ) {
                            Text(text = turn.text, modifier = Modifier.padding(12.dp), color = Color.White)
                        }
                    }
                    // This only sets clearState to true; no turns are removed in this class, so
                    // whatever reads that flag must do the clearing.
                    TextButton(onClick = { clearState.value = true }, content = MerakliLabels.clearHistoryLabel)
                }
            }
            else -> {
                // Scrolls so the settings and the sharing section below them stay reachable on
                // short screens.
                Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text(
                            "Yerel ders haf\u0131zas\u0131",
                            color = Color.White,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold,
                    )
                    Text(
                            "${model.lessons.size} kay\u0131tl\u0131 ders \u00b7 Y\u00fcklenen konular cihazdan a\u00e7\u0131l\u0131r. T\u00fcm m\u00fcfredat hen\u00fcz y\u00fckl\u00fc de\u011fildir.",
                            color = Color.White,
                    )
                    // These MIME types limit what the document picker offers. The chosen Uri, or
                    // null on cancel, goes to the result callback the caller registered with
                    // packPicker.
                    Button(
                            onClick = {
                                packPicker.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                            },
                            content = MerakliLabels.loadPackLabel,
                    )
                    Text(
                            "Her ders i\u00e7in ayr\u0131 kimlik kullan. Ayn\u0131 kimlikli ders g\u00fcncellenir, di\u011fer dersler korunur. Paket yaln\u0131zca bu cihazda saklan\u0131r.",
                            color = Color(0xFFBEB4DA),
                            fontSize = 12.sp,
                    )
                    Text(
                            "Giri\u015f yapt\u0131ktan sonra sorular\u0131n\u0131 \u00e7evrimi\u00e7i yapay zek\u00e2 yan\u0131tlar ve bulut \u00f6\u011fretmen sesiyle okur. Cihaz\u0131ndaki haz\u0131r dersler \u00e7evrimd\u0131\u015f\u0131 T\u00fcrk\u00e7e sesini kullan\u0131r.",
                            color = Color(0xFFBEB4DA),
                            fontSize = 12.sp,
                    )
                    OutlinedButton(
                            onClick = {
                                // Devices without a TTS settings screen are ignored.
                                runCatching { context.startActivity(Intent("com.android.settings.TTS_SETTINGS")) }
                            },
                    ) {
                        Text("Ses ayarlarını aç")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                                "Sesli anlat\u0131m",
                                modifier = Modifier.weight(1f),
                                color = Color.White,
                        )
                        // Turning the switch off stops audio that is already playing, right away.
                        // Turning it on only sets the flag.
                        Switch(
                                checked = voiceState.value,
                                onCheckedChange = { enabled ->
                                    voiceState.value = enabled
                                    if (!enabled) {
                                        model.stopAudio()
                                    }
                                },
                        )
                    }
                    // account can be null and is passed on unchanged.
                    MerakliSharingSettings(account)
                }
            }
        }
    }
}
