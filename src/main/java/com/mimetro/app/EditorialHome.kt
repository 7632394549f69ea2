/*
 * Builds the home screen as one Compose column that branches on whether the account role is
 * "veli". That branch shows a shorter hero and a row per student; the other shows a taller hero
 * and a daily-task progress card. Both then read lists from state.dashboard by key and show up to
 * three records from a homework or daily-task feed plus up to three planned or live classes. Every
 * tap goes back through NativeModel, either load with a dashboard key or report with one student
 * record, so the screen only reads state.
 */
package com.mimetro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EditorialHome(state: NativeState, model: NativeModel) {
    // A null account or any role other than "veli" falls into the non-parent layout.
    val parent = state.account?.role == "veli"
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Box(Modifier.fillMaxWidth().height(if (parent) 160.dp else 244.dp).clip(RoundedCornerShape(20.dp)), contentAlignment = Alignment.TopStart) {
            Image(painterResource(R.drawable.study_editorial), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The gradient runs from transparent to nearly opaque ink so the white text near the
            // bottom stays readable over the cropped photo.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, ink.copy(alpha = .96f)))))
            Column(Modifier.align(Alignment.BottomStart).padding(22.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(if (parent) "AİLE & ÖĞRENME" else "BRINEREN AKADEMİ", color = Mint, fontSize = 10.sp, letterSpacing = 1.sp)
                Text(if (parent) "Gelişimini\nbirlikte takip edin." else "Bir sonraki adımın", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
                // The lambda is remembered per model and parent, so it is rebuilt only when either
                // changes; the button is disabled while state.busy is true.
                Button(onClick = remember(model, parent) { { model.load(if (parent) "students" else "courses") } }, enabled = !state.busy, colors = ButtonDefaults.buttonColors(Color(0xFFFF8A0A))) { Text(if (parent) "Çocuğumun durumu →" else "Dersleri keşfet →", fontSize = 12.sp) }
            }
        }
        if (parent) {
            SectionTitle("Çocuklarım", "Meraklı durumu ve öğrenme raporları")
            // orEmpty turns a missing key into an empty list, which leaves only the add button
            // below.
            val students = state.dashboard["students"].orEmpty()
            if (students.isEmpty()) OutlinedButton(remember(model) { { model.load("students") } }) { Text("İlk öğrenciyi ekle") }
            students.forEach { child ->
                Surface(Modifier.fillMaxWidth().clickable(enabled = !state.busy, onClick = remember(model, child) { { model.report(child) } }), shape = RoundedCornerShape(16.dp), color = Color.White) {
                    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // take(1) yields the first character of the name, or an empty string when
                        // full_name is empty.
                        Surface(shape = RoundedCornerShape(50), color = Mint) { Text(child.text("full_name").take(1), Modifier.padding(14.dp), fontWeight = FontWeight.Bold) }
                        Column(Modifier.weight(1f)) { Text(child.text("full_name"), fontWeight = FontWeight.Bold); Text("Cihazlar · Etkinlikler · Çalışma düzeni", color = violet, fontSize = 11.sp) }
                        Text("→", color = violet)
                    }
                }
            }
        }
        if (!parent) {
            val tasks = state.dashboard["daily_tasks"].orEmpty()
            // Only the statuses "completed" and "done" count as finished, so 2 such tasks out of 5
            // show "2 / 5 görev".
            val done = tasks.count { it.text("status") in listOf("completed", "done") }
            Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Günlük hedef", fontWeight = FontWeight.SemiBold); Text("$done / ${tasks.size} görev", color = violet)
                    }
                    // The indicator takes a lambda here; the empty check avoids 0 / 0, which would
                    // give NaN, and 2 of 5 gives 0.4.
                    val progress = remember(tasks, done) { { if (tasks.isEmpty()) 0f else done.toFloat() / tasks.size } }
                    LinearProgressIndicator(progress = progress, Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(4.dp)), color = Color(0xFF16A698))
                    Text(if (tasks.isEmpty()) "Öğretmeninin planı burada görünecek." else "Küçük adımlar, kalıcı öğrenme.", color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
        // For non-parents this is the same daily_tasks list the progress card counted.
        val feed = state.dashboard[if (parent) "homework" else "daily_tasks"].orEmpty()
        SectionTitle(if (parent) "Ödev gündemi" else "Çalışma gündemin", "Hesabındaki güncel kayıtlar")
        if (feed.isEmpty()) InfoCard("Yeni bir başlangıç", "Plan ve ödevler eklendikçe burada görünecek.")
        // take(3) caps the feed at three cards, and every card shares one callback that reloads
        // the whole feed key.
        feed.take(3).forEach { RecordCard(it, "✓", remember(model, parent) { { model.load(if (parent) "homework" else "daily_tasks") } }) }
        // Only records whose status is "planned" or "live" are kept, and the section is hidden
        // when none remain.
        val live = state.dashboard["live_classes"].orEmpty().filter { it.text("status") in listOf("planned", "live") }
        if (live.isNotEmpty()) { SectionTitle("Ders takvimi", "Planlanan ve devam eden dersler"); live.take(3).forEach { RecordCard(it, "◷", remember(model) { { model.load("live_classes") } }) } }
        // Only the "ogrenci" role sees this card, so other non-parent roles and a null account
        // skip it; unlike the hero button it stays clickable while busy.
        if (!parent && state.account?.role == "ogrenci") Surface(Modifier.fillMaxWidth().clickable(onClick = remember(model) { { model.load("wrong_questions") } }), shape = RoundedCornerShape(18.dp), color = Color(0xFFFFEED7)) {
            Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) { Text("◔", color = Color(0xFFC58B09), fontSize = 24.sp); Column(Modifier.weight(1f)) { Text("Yanlışları çöz ve güçlen", fontWeight = FontWeight.Bold); Text("Kaydettiğin sorularla kişisel tekrar", fontSize = 11.sp) }; Text("→", color = Color(0xFF4C3612)) }
        }
    }
}
