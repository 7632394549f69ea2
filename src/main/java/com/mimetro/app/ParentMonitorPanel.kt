/*
 * Builds the parent's monitoring screen for one student in Compose. ParentMonitorPanel keeps a
 * local mode string that switches between a chooser, a desktop device list with a per-device
 * detail view, a mobile panel, a learning report and a study-policy form. A lifecycle-bound loop
 * on the model refreshes state.selectedMonitor, and every recomposition regroups its "devices"
 * rows through groupParentDevices. The detail view sends close, window and program commands back
 * through NativeModel. The report and settings screens both write the policy through model::policy
 * as a JSONObject of minute values.
 */
package com.mimetro.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.repeatOnLifecycle
import org.json.JSONObject

/**
 * Maps an activity key to a Turkish status label. "study" and "lesson" share one label, and any
 * other key, including an empty one, falls back to the generic "app open" label.
 */
internal fun activityLabel(key: String) =
    when (key) {
        "study" -> "Çalışıyor"
        "lesson" -> "Çalışıyor"
        "video" -> "Video ders izliyor"
        "break" -> "Mola veriyor"
        "paused" -> "Duraklatıldı"
        "closing" -> "Kapanıyor"
        else -> "Uygulama açık"
    }

@Composable
internal fun ParentMonitorPanel(studentId: String, state: NativeState, model: NativeModel) {
    // An empty mode means the chooser screen. All three states are keyed on studentId, so
    // switching student returns to the chooser, closes the offline list and clears the selected
    // computer.
    var mode by remember(studentId) { mutableStateOf("") }
    var showOffline by remember(studentId) { mutableStateOf(false) }
    var selectedMonitorKey by remember(studentId) { mutableStateOf<String?>(null) }
    // The effect restarts when the lifecycle owner or the student changes. repeatOnLifecycle runs
    // the monitor loop only while the screen is at least STARTED, cancels the block when it drops
    // below that, and starts it again on return.
    androidx.lifecycle.compose.LocalLifecycleOwner.current.let { owner ->
        androidx.compose.runtime.LaunchedEffect(owner, studentId) {
            owner.lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
                model.monitorLoop(studentId)
            }
        }
    }
    // data stays null until the monitor has loaded. The screens below use that null to tell "still
    // loading" apart from "loaded but empty".
    val data = state.selectedMonitor
    val groups = groupParentDevices(data?.optJSONArray("devices").rows())
    val student = state.selected?.optJSONObject("student")
    ParentCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar gets the last six characters of the full name, so "Ayşe Yılmaz" gives
            // "Yılmaz". "A" is used only when there is no student object at all.
            Surface(shape = RoundedCornerShape(50), color = ParentCream) { ParentAvatar(student?.text("full_name")?.takeLast(6) ?: "A") }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(student?.text("full_name") ?: "Öğrenci", color = ink, fontWeight = FontWeight.Bold)
                // A bare grade gets the suffix added, e.g. "5" becomes "5. sınıf". A value already
                // containing "sınıf" is kept as is, and a missing student or grade gives an empty line.
                val grade = student?.text("grade_level")?.takeIf { it.isNotBlank() }?.let { if (it.contains("sınıf")) it else "$it. sınıf" }.orEmpty()
                Text(grade, color = ParentMuted, fontSize = 12.sp)
            }
            // The refresh button calls parentMonitorAction with no arguments and does not depend
            // on the current mode.
            TextButton(onClick = model::parentMonitorAction) { Text("⟳", color = Color(0xFF5B4B9C), fontSize = 22.sp) }
        }
    }
    // System back is active only off the chooser. It first clears a selected computer and only
    // then returns to the chooser, matching the desktop back button below.
    BackHandler(enabled = mode.isNotEmpty()) { if (selectedMonitorKey != null) selectedMonitorKey = null else mode = "" }
    when (mode) {
        "" -> {
            Text("Veli paneli", color = ink, fontWeight = FontWeight.Bold, fontSize = 28.sp)
            Text("Hangi Meraklı’yı görmek istersiniz?", color = ParentMuted)
            // Once data exists, the subtitle counts groups and online groups, so three groups with
            // two online read "3 bilgisayar · 2 çevrimiçi". Before the first load it shows a
            // generic subtitle instead.
            ParentChoice("Meraklı Masaüstü", if (data != null) "${groups.size} bilgisayar · ${groups.count { it.current.optBoolean("online") }} çevrimiçi" else "Bilgisayarlar ve ders durumu", false) { mode = "desktop" }
            ParentChoice("Meraklı Mobil", "Telefon ve tabletleri görüntüle", true) { mode = "mobile" }
            ParentLink("Öğrenci gelişim raporu") { mode = "report" }
            ParentLink("Çalışma düzeni ve öğrenci ayarları") { mode = "settings" }
        }

        "desktop" -> {
            TextButton(onClick = { if (selectedMonitorKey != null) selectedMonitorKey = null else mode = "" }) { Text(if (selectedMonitorKey != null) "← Bilgisayarlar" else "← Uygulama seçimi", color = ParentOrange) }
            // A monitor error is shown as a card, and the progress bar appears only while there is
            // neither data nor an error.
            state.monitorError?.let { InfoCard("Bağlantı yenileniyor", it) }
            if (state.selectedMonitor == null && state.monitorError == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The selection is matched by key rather than by position, so it survives a refresh
            // that reorders the groups. It becomes null if the group disappears from the list.
            val selectedGroup = groups.firstOrNull { it.key == selectedMonitorKey }
            if (selectedMonitorKey == null) {
                Text("Bilgisayarlar", color = ink, fontWeight = FontWeight.Bold, fontSize = 26.sp)
                Text("Bir bilgisayar seçin.", color = ParentMuted)
                if (data != null && groups.isEmpty()) {
                    InfoCard("Bağlı bilgisayar yok", "Öğrencinin bilgisayarında Meraklı hesabıyla giriş yapın.")
                }
                // The online/offline split reads the "online" flag of each group's current record;
                // a missing flag counts as offline.
                val liveGroups = groups.filter { it.current.optBoolean("online") }
                val offlineGroups = groups.filterNot { it.current.optBoolean("online") }
                liveGroups.forEach { group -> ParentDeviceCard(group, false) { selectedMonitorKey = group.key } }
                if (offlineGroups.isNotEmpty()) {
                    ParentLink("Çevrimdışı cihazlar (${offlineGroups.size})") { showOffline = !showOffline }
                    // Offline computers are listed when toggled open, or always when no computer
                    // is online. For example, with 0 online and 2 offline the list shows both,
                    // even though the toggle stays closed.
                    if (showOffline || liveGroups.isEmpty()) {
                        offlineGroups.forEach { group -> ParentDeviceCard(group, false) { selectedMonitorKey = group.key } }
                    }
                }
            } else {
                // If the selected key is gone after a refresh, a notice asks the parent to
                // reselect. While data is null, nothing is drawn here.
                if (selectedGroup != null) {
                    ParentDesktopDetail(studentId, selectedGroup, state, model)
                } else if (data != null) {
                    InfoCard("Cihaz artık listede değil", "Bilgisayarlar ekranına dönerek güncel cihazı seçin.")
                }
            }
        }

        "mobile" -> {
            // The mobile panel handles its own back navigation and only reports back through this
            // callback.
            MobileParentControlPanel(studentId) { mode = "" }
        }

        "report" -> {
            TextButton(onClick = { mode = "" }) { Text("← Uygulama seçimi", color = ParentOrange) }
            // Without a selected student only the back button is shown.
            state.selected?.let { ParentReport(it, state.busy, model::policy) }
        }

        "settings" -> {
            TextButton(onClick = { mode = "" }) { Text("← Uygulama seçimi", color = ParentOrange) }
            state.selected?.let { ParentStudyControls(it, state.busy, model::policy) }
        }
    }
}

/**
 * Shows one computer group, using group.current for its status and controls and listing every
 * entry of group.records under the connection records toggle.
 */
@Composable
internal fun ParentDesktopDetail(
    studentId: String,
    group: ParentDeviceGroup,
    state: NativeState,
    model: NativeModel,
) {
    val device = group.current
    val online = device.optBoolean("online")
    val command = device.optJSONObject("command")
    // commandStatus is empty when the device has no command object yet.
    val commandStatus = command?.text("status").orEmpty()
    // These flags are keyed on group.key, so opening another computer resets them. Controls start
    // open; records, the archive and the close dialog start closed.
    var showControls by remember(group.key) { mutableStateOf(true) }
    var showRecords by remember(group.key) { mutableStateOf(false) }
    var confirmClose by remember(group.key) { mutableStateOf(false) }
    var showArchive by remember(group.key) { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(10.dp), color = EditorialNavy) {
        Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            EditorialKicker("Meraklı kontrolü", EditorialGold)
            Text(device.text("device_name").ifBlank { "Bilgisayar" }, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 32.sp, fontFamily = FontFamily.Serif)
            Text(if (online) "● Çevrimiçi" else "● Çevrimdışı", color = if (online) Color(0xFF92D6AE) else EditorialGold)
        }
    }
    Text("${if (online) "● Çevrimiçi" else "● Çevrimdışı"} · ${seenLabel(device)}", color = ParentMuted, fontSize = 12.sp)
    ParentCard {
        Surface(shape = RoundedCornerShape(16.dp), color = ParentCream) { ParentDesktopDetailContent(online, device) }
        // optBoolean treats a missing "supports_monitor" key as false, so older records also get
        // the update hint.
        if (!device.optBoolean("supports_monitor")) Text("Ayrıntılı durum için bilgisayardaki Meraklı’yı güncelleyin.", color = ParentMuted)
    }
    // Closing a single program sends a "close_program" command that carries the chosen program
    // object.
    ParentComputerDetails(device, state.busy) { program: JSONObject ->
        model.controlMerakli(studentId, device, "close_program", program)
    }
    ParentLink(if (showControls) "Cihaz kontrollerini gizle" else "Cihaz kontrolleri") { showControls = !showControls }
    if (showControls) ParentCard { DeviceControls(device, online, state, commandStatus, model, studentId) { confirmClose = true } }
    // The archive button appears only when "archive_peer" is true and is disabled while the
    // computer is offline. The viewer is opened with the device_id and closes itself through the
    // callback.
    if (device.optBoolean("archive_peer")) {
        OutlinedButton(
            onClick = { showArchive = true },
            enabled = online,
        ) { Text("Anlık ekran arşivini aç") }
    }
    if (showArchive) ArchiveViewer(studentId, device.text("device_id"), model) { showArchive = false }
    ParentLink(if (showRecords) "Bağlantı kayıtlarını gizle" else "Cihaz ve bağlantı kayıtları") { showRecords = !showRecords }
    if (showRecords) {
        ParentCard {
            Text("${group.records.size} cihaz kaydı", fontWeight = FontWeight.Bold)
            // Each record shows only the last eight characters of its device_id, next to its seen
            // label.
            group.records.forEach { record -> Text("Kayıt: ${record.text("device_id").takeLast(8)} · ${seenLabel(record)}", fontSize = 12.sp) }
            Text(
                "Yeni bağlantı aynı cihaz kartında güncellenir. Kayıt bulunmayan geçmiş oturumlar gösterilmez.",
                color = ParentMuted,
                fontSize = 12.sp,
            )
        }
    }
    // DeviceControls only raises this flag. The actual closeMerakli call happens only after the
    // parent confirms, and the flag is cleared first so the dialog leaves on the same click.
    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = { TextButton(onClick = { confirmClose = false; model.closeMerakli(studentId, device) }) { Text("Kapat") } },
            dismissButton = { TextButton(onClick = { confirmClose = false }) { Text("Vazgeç") } },
            title = { Text("Meraklı’yı kapat") },
            text = { Text("${device.text("device_name")} üzerindeki Meraklı kapanacak. Bilgisayar açık kalır.") },
        )
    }
}

/**
 * The computer's window commands and "close Meraklı". Window commands need a membership that
 * allows them; every button waits while the computer is offline, the model is busy or a command
 * is still pending. The last command's answer is shown below.
 */
@Composable
internal fun DeviceControls(
    device: JSONObject,
    online: Boolean,
    state: NativeState,
    commandStatus: String,
    model: NativeModel,
    studentId: String,
    onClose: () -> Unit,
) {
    // An empty, "acknowledged" or "expired" status counts as not pending, so the buttons become
    // usable again once a command is settled.
    val ready = online && !state.busy && commandStatus != "pending"
    Text("Cihaz kontrolleri", color = ink, fontWeight = FontWeight.Bold)
    // The `== true` check treats a missing selected student or a missing flag as not allowed.
    if (state.selected?.optBoolean("window_controls_allowed") == true) {
        OutlinedButton(onClick = { model.controlMerakli(studentId, device, "fullscreen") }, enabled = ready) { FullScreenButtonLabel() }
        OutlinedButton(onClick = { model.controlMerakli(studentId, device, "minimize") }, enabled = ready) { MinimizeButtonLabel() }
    } else {
        Text("Pencere kontrolleri bu üyelikte kullanılamaz.", color = ParentMuted, fontSize = 12.sp)
    }
    OutlinedButton(onClick = onClose, enabled = ready) { CloseMerakliButtonLabel() }
    val command = device.optJSONObject("command")
    // A "close_program" command always uses programResultLabel, whatever its status. For other
    // commands, an unknown or empty status gives an empty answer, which the next line hides.
    val answer = if (command?.text("command_type") == "close_program") programResultLabel(command) else when (commandStatus) {
        "pending" -> "Komut gönderildi. Bilgisayarın yanıtı bekleniyor…"
        "acknowledged" -> "Bilgisayar son komutu aldı."
        "expired" -> "Komutun süresi doldu. Cihazı yenileyip tekrar deneyin."
        else -> ""
    }
    if (answer.isNotBlank()) Text(answer, color = ParentMuted, fontSize = 12.sp)
}

/**
 * The learning report of the selected student ("learning" of the report) and the daily goal of the
 * Meraklı policy, which "Değiştir" edits in place.
 */
@Composable
internal fun ParentReport(report: JSONObject, busy: Boolean, onPolicy: (JSONObject) -> Unit) {
    // A missing "learning" object becomes an empty one, so every figure reads 0. A missing policy
    // gives a goal of 0, meaning no goal set.
    val learning = report.optJSONObject("learning") ?: JSONObject()
    val goal = report.optJSONObject("policy")?.optInt("daily_minutes") ?: 0
    // Minutes are whole minutes rounded down, so 150 seconds show as 2 dk.
    val today = learning.optInt("today_seconds") / 60
    // Keyed on the report object, so a freshly loaded report closes the editor and reloads the
    // text from its goal.
    var editing by remember(report) { mutableStateOf(false) }
    var goalText by remember(report) { mutableStateOf(if (goal > 0) "$goal" else "") }
    Text("Öğrenci gelişim raporu", color = ink, fontWeight = FontWeight.Bold, fontSize = 26.sp)
    ParentCard {
        Text("Bugün $today dk · bu hafta ${learning.optInt("week_seconds") / 60} dk çalışma", color = ink, fontWeight = FontWeight.Bold)
        Text("${learning.optInt("lessons_completed")} ders tamamlandı", color = ParentMuted)
        // A missing quiz average means no test was solved yet.
        Text(if (learning.has("quiz_average")) "Test ortalaması: %${learning.optInt("quiz_average")}" else "Henüz test çözülmedi", color = ParentMuted)
    }
    ParentCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (goal > 0) "Günlük hedef: $goal dk" else "Günlük hedef belirlenmedi", Modifier.weight(1f), color = ink, fontWeight = FontWeight.Bold)
            TextButton(onClick = { editing = !editing }, enabled = !busy) { ChangeButtonLabel() }
        }
        // The bar is drawn only for a positive goal, which avoids dividing by zero. It is capped
        // at full, so 45 minutes against a 30-minute goal gives 1.5, clamped to 1.
        if (goal > 0) LinearProgressIndicator({ (today.toFloat() / goal).coerceAtMost(1f) }, Modifier.fillMaxWidth(), color = ParentOrange)
        if (editing) {
            // Input keeps digits only and at most three of them, so pasting "1a2b" leaves "12" and
            // the goal can never exceed 999.
            OutlinedTextField(goalText, { goalText = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(), label = { Text("Günlük hedef (dk)") }, singleLine = true)
            // The button is enabled only for a positive number, so toInt here sees a non-empty
            // string of at most three digits. Only "daily_minutes" is sent; the other policy
            // fields are left out of this object.
            OutlinedButton(
                onClick = { editing = false; onPolicy(JSONObject().put("daily_minutes", goalText.toInt())) },
                enabled = !busy && (goalText.toIntOrNull() ?: 0) > 0,
            ) { Text("Kaydet") }
        }
    }
    Text("Derslere göre", color = ink, fontWeight = FontWeight.Bold)
    val subjects = learning.optJSONArray("subjects").rows()
    if (subjects.isEmpty()) Text("Henüz ders kaydı yok.", color = ParentMuted)
    subjects.forEach { subject ->
        ParentCard {
            Text(subject.text("subject"), color = ink, fontWeight = FontWeight.Bold)
            // For example, 125 seconds and 3 lessons read "2 dk · 3 ders". The test score is
            // appended only when the subject has a "score" key.
            Text("${subject.optInt("seconds") / 60} dk · ${subject.optInt("lessons")} ders" + if (subject.has("score")) " · test %${subject.optInt("score")}" else "", color = ParentMuted, fontSize = 13.sp)
        }
    }
}

/**
 * The Meraklı policy form: lesson and break lengths and the daily goal. Saving sends every field
 * through onPolicy (NativeModel.policy).
 */
@Composable
internal fun ParentStudyControls(report: JSONObject, busy: Boolean, onPolicy: (JSONObject) -> Unit) {
    val policy = report.optJSONObject("policy") ?: JSONObject()
    // A missing, zero or negative policy value becomes an empty field rather than "0".
    fun minutes(key: String) = policy.optInt(key).takeIf { it > 0 }?.toString().orEmpty()
    var lesson by remember(report) { mutableStateOf(minutes("session_minutes")) }
    var rest by remember(report) { mutableStateOf(minutes("break_minutes")) }
    var daily by remember(report) { mutableStateOf(minutes("daily_minutes")) }
    Text("Çalışma düzeni", color = ink, fontWeight = FontWeight.Bold, fontSize = 26.sp)
    Text("Meraklı bu ayarlarla ders ve mola sürelerini uygular.", color = ParentMuted)
    ParentCard {
        listOf(
            Triple("Ders süresi (dk)", lesson) { v: String -> lesson = v },
            Triple("Mola süresi (dk)", rest) { v: String -> rest = v },
            Triple("Günlük hedef (dk)", daily) { v: String -> daily = v },
        ).forEach { (label, value, change) ->
            OutlinedTextField(value, { change(it.filter(Char::isDigit).take(3)) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        }
        // All three fields must hold a positive number, so a break of "0" keeps Save disabled.
        // That check plus the three-digit limit make the toInt calls below succeed.
        val ready = listOf(lesson, rest, daily).all { (it.toIntOrNull() ?: 0) > 0 }
        OutlinedButton(
            onClick = {
                onPolicy(
                    JSONObject()
                        .put("session_minutes", lesson.toInt())
                        .put("break_minutes", rest.toInt())
                        .put("daily_minutes", daily.toInt()),
                )
            },
            enabled = !busy && ready,
        ) { Text("Kaydet") }
    }
}
