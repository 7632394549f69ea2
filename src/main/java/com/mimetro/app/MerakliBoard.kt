package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
 * The board: the current lesson or answer (state.reply), the ask and stop buttons, the voice
 * switch, and the lessons of the level in use (trackState) to open. lessonState holds the id of
 * the lesson opened from here, which the list marks.
 */
@Composable
fun MerakliBoard(
    trackState: MutableState<String>,
    model: MerakliMobileModel,
    lessonState: MutableState<String>,
    state: State<MerakliMobileState>,
    voiceState: MutableState<Boolean>,
    listen: () -> Unit,
) {
    // A lesson belongs to the level when its tracks hold it: a grade such as "8" or an exam such
    // as "lgs".
    val lessons = model.lessons.filter { trackState.value in LocalTeacher.parse(it).tracks }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = Color(0xFF242450)) {
            Box(Modifier.padding(16.dp)) {
                if (state.value.reply.isBlank()) MerakliLabels.emptyBoardText()
                else Text(state.value.reply, color = Color.White)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = listen, modifier = Modifier.weight(1f), content = MerakliLabels.askWithMicLabel)
            OutlinedButton(onClick = StopReplyAction(model), modifier = Modifier.weight(1f), content = MerakliLabels.stopLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            MerakliLabels.voiceSwitchLabel(this)
            // Turning voice off stops what is being read at once.
            Switch(voiceState.value, { voiceState.value = it; if (!it) model.stopAudio() })
        }
        Text("Seviye: ${trackState.value} · ${lessons.size} ders", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        lessons.forEach { unit ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${unit.text("subject")} · ${unit.text("title")}",
                    modifier = Modifier.weight(1f),
                    color = if (lessonState.value == unit.text("id")) Cyan else Color.White,
                )
                TextButton(
                    onClick = { lessonState.value = unit.text("id"); model.lesson(unit, voiceState.value) },
                    content = MerakliLabels.openLessonLabel,
                )
            }
        }
    }
}
