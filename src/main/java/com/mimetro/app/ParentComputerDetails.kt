/*
 * Renders a parent's view of one reported computer as three tabs: open program windows grouped by
 * name, per-application usage time and the conversation log, all read from one device JSONObject.
 * ParentComputerDetails owns the tab, search, expanded-group and pending-confirmation state. Each
 * group card from ParentComputerDetailsGroup only reports a close request upward, and the parent's
 * AlertDialog then calls onCloseProgram. The current command object flows back down so
 * programResultLabel can show its outcome under the matching card. A pending command also disables
 * further close buttons.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Turns a close command into a status line. A null command gives an empty string, and pending and
 * expired get fixed messages. An acknowledged command is described by its result field, with any
 * unknown result falling to a generic failure text. Any other status also yields an empty string,
 * so callers can place the Text without checking first.
 */
fun programResultLabel(command: JSONObject?): String = when {
    command == null -> ""
    else -> {
        // A blank program_name is shown as "Program" so the message never starts with an empty
        // subject.
        val name = text(command, "program_name").ifBlank { "Program" }
        when (text(command, "status")) {
            "pending" -> "$name: bilgisayarın yanıtı bekleniyor…"
            "expired" -> "Komutun süresi doldu. Cihazı yenileyip tekrar deneyin."
            "acknowledged" -> when (text(command, "result")) {
                "closed" -> "$name: açık pencereleri kapandı."
                "not_running" -> "$name zaten kapalı veya oturumu değişti."
                "blocked" -> "Bu uygulama korunuyor; kapatılamaz."
                "stale" -> "Program listesi değişti. Listeyi yenileyip tekrar seçin."
                "needs_attention" -> "$name açık kaldı. Bilgisayarda kaydetme uyarısı veya uygulama yanıtı bekleniyor."
                else -> "Program kapatılamadı. Bilgisayardaki durumu kontrol edin."
            }
            else -> ""
        }
    }
}

/**
 * Splits whole seconds into minutes and remainder: 125 becomes "2 dk 5 sn" and 0 becomes "0 dk 0
 * sn". Hours are not separated, so 3700 reads "61 dk 40 sn".
 */
fun usageDuration(seconds: Int): String = "${seconds / 60} dk ${seconds % 60} sn"

/**
 * Emits its children straight into the caller's layout without its own container, so the caller
 * decides spacing. The busy flag comes from outside and, together with online status and a pending
 * command, gates every close action.
 */
@Composable
fun ParentComputerDetails(
    device: JSONObject,
    busy: Boolean,
    onCloseProgram: (JSONObject) -> Unit,
) {
    val deviceId = text(device, "device_id")
    // Keying each remember on deviceId discards the tab, dialog, expanded group and search text
    // when a different device is passed, so this state does not carry over from one computer to
    // the next.
    var tab by remember(deviceId) { mutableStateOf(0) }
    var confirmProgram by remember(deviceId) { mutableStateOf<JSONObject?>(null) }
    var selectedGroup by remember(deviceId) { mutableStateOf<String?>(null) }
    var searchText by remember(deviceId) { mutableStateOf("") }
    val online = device.optBoolean("online")
    // The latest command is read once here and shared by every group card and the dialog, so they
    // agree on whether a close is still pending.
    val activeCommand = device.optJSONObject("command")
    Text("Bilgisayarda neler oluyor?", color = ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    ScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
        listOf("Açık programlar", "Kullanım süreleri", "Konuşma kaydı").forEachIndexed { index, label ->
            Tab(selected = tab == index, onClick = { tab = index }, text = { Text(label) })
        }
    }
    when (tab) {
        0 -> {
            Text(
                if (online) "Son bildirilen açık program pencereleri" else "Cihaz çevrimdışı · son bildirilen liste",
                color = violet,
                fontSize = 12.sp,
            )
            // Clients without program_controls get an update prompt. A failed inventory is told
            // apart from an empty one, so the parent is not told nothing is open when the list
            // simply could not be read.
            if (!device.optBoolean("program_controls")) {
                InfoCard("Masaüstünü güncelleyin", "Açık program listesi ve kapatma için Meraklı 1.1.8 veya üzeri gerekli.")
            } else if (!device.optBoolean("program_inventory_ok")) {
                Text("Program listesi alınamadı. Bilgisayar bağlantısı yenilenince tekrar denenecek.", fontSize = 13.sp)
            } else {
                val programs = rows(device.optJSONArray("open_programs"))
                val usage = rows(device.optJSONArray("application_usage"))
                if (programs.isEmpty()) Text("Bildirilen açık program penceresi yok.", fontSize = 13.sp)
                // groupBy keeps groups in order of each name's first appearance, and every group
                // holds at least one window, which the close button relies on. All blank names
                // fall into one group, shown as "Program".
                programs.groupBy { text(it, "name") }.forEach { (name, windows) ->
                    ParentCard {
                        // The card's close button only stores the chosen window in confirmProgram;
                        // nothing is sent until the dialog is confirmed.
                        ParentComputerDetailsGroup(
                            name = name,
                            windows = windows,
                            usageEntries = usage,
                            expandedGroup = selectedGroup,
                            onExpandedGroupChange = { selectedGroup = it },
                            deviceOnline = online,
                            deviceBusy = busy,
                            activeCommand = activeCommand,
                            onCloseProgram = { confirmProgram = it },
                        )
                    }
                }
                Text("Programlar uygulama adına göre gruplanır. Yönetim için yanındaki üç noktaya dokunun.", color = ParentMuted, fontSize = 11.sp)
            }
        }
        1 -> {
            Text("${text(device, "usage_date")} · Türkiye saati", color = violet, fontSize = 12.sp)
            val usage = rows(device.optJSONArray("application_usage"))
            // coerceAtLeast(1) keeps the bar fractions finite when the list is empty or every
            // entry reports zero seconds. With entries of 120 and 360 seconds, the total is 480
            // and the bars fill 0.25 and 0.75.
            val total = usage.sumOf { it.optInt("seconds") }.coerceAtLeast(1)
            if (usage.isEmpty()) Text("Henüz kullanım süresi oluşmadı.", fontSize = 13.sp)
            usage.forEach { entry ->
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text(text(entry, "name"), Modifier.weight(1f), fontSize = 13.sp)
                    Text(usageDuration(entry.optInt("seconds")), fontSize = 12.sp)
                }
                // The progress is passed as a lambda, so each bar reads its share of the common
                // total when drawn.
                LinearProgressIndicator({ entry.optInt("seconds").toFloat() / total }, Modifier.fillMaxWidth(), color = Color(0xFF2475BC))
            }
            Text(
                "Süreler Meraklı açıkken ön plandaki uygulamadan ölçülür. Bilgisayar kilitliyken veya 60 saniye giriş yapılmadığında süre eklenmez. Aynı adlı programların toplamıdır; açık kalma süresi değildir.",
                color = Color.Gray,
                fontSize = 11.sp,
            )
        }
        2 -> {
            // When conversations stay only on the student's computer, no search box or list is
            // shown, just a pointer to the desktop archive.
            if (text(device, "conversation_storage") == "local_only") {
                InfoCard(
                    "Hafıza öğrencinin bilgisayarında",
                    "Konuşmalar hostinge gönderilmez. Bilgisayarda Meraklı → Veli Paneli → Yerel ders hafızası bölümünden geçmişi arayabilir ve TXT olarak dışa aktarabilirsiniz. Arşivde otomatik süre veya kayıt sayısı sınırı yoktur.",
                )
            } else {
                OutlinedTextField(
                    searchText,
                    { searchText = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Kayıtlarda ara") },
                    singleLine = true,
                )
                // The search is a case-insensitive substring match on text, and a blank query
                // keeps every record. The result is ordered oldest first by at, and the count
                // shown next reflects the filtered list.
                val turns = rows(device.optJSONArray("conversation"))
                    .filter { searchText.isBlank() || text(it, "text").contains(searchText, ignoreCase = true) }
                    .sortedBy { it.optLong("at") }
                Text("${turns.size} metin kaydı", color = violet, fontSize = 12.sp)
                if (turns.isEmpty()) Text(if (searchText.isBlank()) "Henüz konuşma kaydı yok." else "Aramanızla eşleşen kayıt yok.", fontSize = 13.sp)
                turns.forEach { turn ->
                    Surface(shape = RoundedCornerShape(14.dp), color = Color(if (text(turn, "role") == "student") 0xFFE8F0FB else 0xFFF3F5F8)) {
                        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(if (text(turn, "role") == "student") "Öğrenci" else "Meraklı", color = violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(text(turn, "text"), fontSize = 14.sp)
                            // at is treated as Unix seconds and multiplied by 1000 because Date
                            // expects milliseconds. The Turkish locale gives Turkish month
                            // abbreviations.
                            Text(SimpleDateFormat("dd MMM HH:mm", Locale("tr")).format(Date(turn.optLong("at") * 1000)), color = Color.Gray, fontSize = 10.sp)
                        }
                    }
                }
                Text("Son 7 günden en fazla 200 konuşma metni. Ses dosyası, başka uygulamaların mesajları, ekran görüntüleri ve tarayıcı adresleri kaydedilmez.", color = Color.Gray, fontSize = 11.sp)
            }
        }
    }
    // The dialog shows while a window is held in confirmProgram. Confirm re-checks online, busy
    // and pending state from the current recomposition, since these can change while the dialog is
    // open. It clears the selection before invoking onCloseProgram.
    confirmProgram?.let { program ->
        AlertDialog(
            onDismissRequest = { confirmProgram = null },
            confirmButton = {
                TextButton(
                    onClick = { confirmProgram = null; onCloseProgram(program) },
                    enabled = online && !busy &&
                        activeCommand?.let { text(it, "status") } != "pending",
                ) { Text("Kapat") }
            },
            dismissButton = { TextButton(onClick = { confirmProgram = null }) { Text("Vazgeç") } },
            title = { Text("${text(program, "name")} kapatılsın mı?") },
            text = { Text("Programın açık pencereleri kapatılacak.") },
        )
    }
}

/**
 * One card per program name: its badge, window count and today's time. The three dots open the
 * window titles and the close button; the parent confirms in ParentComputerDetails' dialog.
 */
@Composable
fun ParentComputerDetailsGroup(
    name: String,
    windows: List<JSONObject>,
    usageEntries: List<JSONObject>,
    expandedGroup: String?,
    onExpandedGroupChange: (String?) -> Unit,
    deviceOnline: Boolean,
    deviceBusy: Boolean,
    activeCommand: JSONObject?,
    onCloseProgram: (JSONObject) -> Unit,
) {
    // Only one card is expanded at a time because the parent holds a single selected name. Tapping
    // another card's dots replaces that name, and tapping the same card's dots clears it to null.
    val expanded = expandedGroup == name
    // Today's time sums every usage entry whose name equals this group's name exactly; with no
    // match it is 0 and shows "0 dk 0 sn".
    val seconds = usageEntries.filter { text(it, "name") == name }.sumOf { it.optInt("seconds") }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        AppBadge(name)
        Column(Modifier.weight(1f)) {
            Text(name.ifBlank { "Program" }, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${windows.size} pencere · bugün ${usageDuration(seconds)}", color = ParentMuted, fontSize = 12.sp)
        }
        TextButton(onClick = { onExpandedGroupChange(if (expanded) null else name) }) { Text("⋮", color = ParentOrange, fontSize = 22.sp) }
    }
    // The answer to a close sent for this program stays under its card until the next command.
    if (activeCommand != null && text(activeCommand, "program_name") == name) {
        Text(programResultLabel(activeCommand), color = violet, fontSize = 12.sp)
    }
    if (expanded) {
        // Untitled windows fall back to the program name, so each window still gets a line.
        windows.forEach { window -> Text(text(window, "title").ifBlank { name }, fontSize = 13.sp) }
        // Closing passes the group's first window upward, and the dialog title reads its name. A
        // null activeCommand leaves the status comparison true, so only an offline device, the
        // busy flag or a pending command disables the button.
        TextButton(
            onClick = { onCloseProgram(windows.first()) },
            enabled = deviceOnline && !deviceBusy && activeCommand?.let { text(it, "status") } != "pending",
        ) { Text("Programı kapat", color = Color(0xFFB3261E)) }
    }
}
