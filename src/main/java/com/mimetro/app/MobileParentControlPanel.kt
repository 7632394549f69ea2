/*
 * Shows a parent the phones and tablets linked to one student, and lets the parent view and
 * control a chosen device. load() fetches the device list on the IO dispatcher into the devices
 * state. groupParentDevices turns that list into the groups drawn as cards, and tapping a card
 * sets selectedDeviceId. MobileParentDeviceDetail then renders the matching group and reports
 * control actions through onCommand. command() sends each action with sendCommand, reloads the
 * list, and shares the busy and error states that enable or disable the controls.
 */
package com.mimetro.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun MobileParentControlPanel(studentId: String, onBack: () -> Unit = {}) {
    // Keyed on studentId, so switching to another student drops any open device and returns to the
    // list view.
    var selectedDeviceId by remember(studentId) { mutableStateOf<String?>(null) }
    var firstLoad by remember(studentId) { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Back goes up two levels: from a device detail to the device list, and only from the list to
    // onBack. The system back gesture and the on-screen button share this path.
    fun goBack() {
        if (selectedDeviceId != null) selectedDeviceId = null else onBack()
    }
    BackHandler(onBack = ::goBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var devices by remember(studentId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember(studentId) { mutableStateOf("") }
    // True while a command is in flight. The detail view disables its live controls for that time.
    var busy by remember { mutableStateOf(false) }

    // On success it replaces the whole device list and clears any earlier error. On failure it
    // keeps the previous list and only sets the message. firstLoad is cleared in either case, so
    // the progress bar disappears even after a failed first attempt.
    suspend fun load() {
        try {
            val response = withContext(Dispatchers.IO) {
                NativeApi(SessionStore(context)).request("/mobile/control/devices?student_id=$studentId")
            }
            devices = rows(response.optJSONArray("devices"))
            error = ""
        } catch (exception: Exception) {
            // Cancellation is rethrown rather than shown as an error, because the load is
            // cancelled whenever the lifecycle drops below STARTED.
            if (exception is CancellationException) throw exception
            error = exception.message ?: "Mobil cihazlar alınamadı."
        } finally {
            firstLoad = false
        }
    }

    // Loads again each time the screen returns to STARTED and cancels the load when it stops. The
    // effect restarts if the student or the lifecycle owner changes.
    LaunchedEffect(lifecycleOwner, studentId) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            load()
        }
    }
    TextButton(onClick = ::goBack) {
        Text(
            if (selectedDeviceId != null) "← Mobil cihazlar" else "← Uygulama seçimi",
            color = ParentOrange,
        )
    }

    if (error.isNotBlank()) InfoCard("Cihaz bilgisi alınamadı", error)
    if (firstLoad) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The list and the detail view both read this grouping, so a selection is matched by group.key
    // rather than by a raw device row.
    val groupedDevices = groupParentDevices(devices)
    if (selectedDeviceId == null) {
        Text("Telefon ve tabletler", fontWeight = FontWeight.Bold, color = ink)
        Text("Bir cihaz seçin.", color = ParentMuted)
        groupedDevices.forEach { group ->
            ParentDeviceCard(group = group, mobile = true) {
                selectedDeviceId = group.key
            }
        }
        // The empty-state hint appears only after a load has finished without error and returned
        // no devices. A failed or pending load never shows it.
        if (!firstLoad && error.isBlank() && devices.isEmpty()) {
            InfoCard(
                "Henüz bağlı cihaz yok",
                "Çocuğun telefonunda Meraklı → Ayarlar → Veliyle paylaş bölümünü açın. " +
                    "Gerekli izinleri verdikten sonra yenileyin.",
            )
        }
        OutlinedButton(
            onClick = { scope.launch { load() } },
        ) { RefreshDevicesLabel(this) }
    }
    // Any failed load or command leaves error non-blank, which disables live control until a later
    // successful load clears it.
    val canControl = error.isBlank()
    // Each command marks the screen busy and sends the request off the main thread. It then
    // reloads, so the device's reported state and the new "command" entry appear. A failure is
    // stored in error and therefore also blocks further commands.
    fun command(
        d: JSONObject,
        type: String,
        enabled: Boolean = false,
        pkg: String = "",
    ) {
        scope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) {
                    sendCommand(context, studentId, d, type, enabled, pkg)
                }
                load()
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                error = exception.message ?: "İşlem tamamlanamadı."
            } finally {
                busy = false
            }
        }
    }
    // Renders at most the group whose key equals the selection. If a reload no longer contains
    // that key, nothing is drawn here while the screen stays in detail mode.
    groupedDevices.filter { it.key == selectedDeviceId }.forEach { group ->
        MobileParentDeviceDetail(group.current, busy, canControl) { type, enabled, pkg ->
            command(group.current, type, enabled, pkg)
        }
    }
}

@Composable
fun MobileParentDeviceDetail(
    d: JSONObject,
    busy: Boolean,
    connected: Boolean,
    onCommand: (String, Boolean, String) -> Unit,
) {
    // The tab index is remembered per device_id, so opening a different device starts on tab 0,
    // the overview.
    val selectedTab = remember(text(d, "device_id")) { mutableStateOf(0) }
    ParentCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val caps = d.optJSONObject("capabilities") ?: JSONObject()
            // Every condition must hold. For example, a device that is online and allowed but has
            // sharing off keeps the focus switch and the lock and restrict buttons disabled.
            val liveControl = connected && d.optBoolean("online") && d.optBoolean("allowed") && d.optBoolean("sharing") && !busy
            Text(text(d, "name"), fontWeight = FontWeight.Bold)
            Text(if (d.optBoolean("online")) "Bağlı" else "Çevrimdışı · Son bildirilen durum")
            Text(seenLabel(d), color = ParentMuted)
            ScrollableTabRow(selectedTabIndex = selectedTab.value, edgePadding = 0.dp) { deviceDetailTabs(selectedTab) }
            if (selectedTab.value == 0) {
                Surface(shape = MaterialTheme.shapes.large, color = ParentCream) {
                    deviceSurfaceContent(d)
                }
                Text("Veli paylaşımı: " + if (d.optBoolean("sharing")) "Açık" else "Kapalı")
                Text("Uygulama adı ve süreleri paylaşılır; mesajlar ve ekran görüntüleri gösterilmez.", color = ParentMuted)
                ParentLink("Odak modu ve izinler") { selectedTab.value = 3 }
            }
            if (selectedTab.value == 3) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text("Odak / tam ekran", Modifier.weight(1f))
                    // The switch shows the focus state the device last reported. Toggling it only
                    // sends the new value; the switch changes after the reload reflects the
                    // device's answer.
                    Switch(d.optBoolean("focus"), { onCommand("focus", it, "") }, enabled = liveControl)
                }
                val managed = caps.optBoolean("managed")
                Text(if (managed) "Yönetilen cihaz: kilitli ders modu destekleniyor." else "Standart cihaz: tam ekran uygulamadan çıkışı engellemez.")
                // Locking additionally needs the device to advertise the "lock" capability.
                OutlinedButton({ onCommand("lock", false, "") }, enabled = liveControl && caps.optBoolean("lock")) { LockDeviceScreenLabel(this) }
                d.optJSONObject("command")?.let { Text("Son komut: ${text(it, "status")} ${text(it, "result")}") }
            }

            if (selectedTab.value == 1) {
                Text("Bugünkü uygulama kullanımı", fontWeight = FontWeight.Bold)
                if (!caps.optBoolean("usage")) Text("Cihazda kullanım erişimi izni gerekli.")
                // Minutes are truncated per app, so 150 seconds shows as 2 dk.
                rows(d.optJSONArray("apps")).forEach { app ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AppBadge(text(app, "name"))
                        Text("${text(app, "name")} · ${app.optLong("seconds") / 60} dk", Modifier.weight(1f))
                        if (caps.optBoolean("managed")) {
                            val blocked = d.optJSONArray("blocked")
                            // An app counts as blocked only if the "blocked" array exists and
                            // holds its exact package string. A missing array means not blocked.
                            // The button sends the opposite state, so a blocked app is sent
                            // restrict with enabled=false.
                            val isBlocked = blocked?.let { a -> (0 until a.length()).any { a.optString(it) == text(app, "package") } } == true
                            TextButton({ onCommand("restrict", !isBlocked, text(app, "package")) }, enabled = liveControl) { restrictButtonLabel(isBlocked) }
                        }
                    }
                }
            }

            if (selectedTab.value == 2) {
                Text("Meraklı konuşmaları", fontWeight = FontWeight.Bold)
                if (rows(d.optJSONArray("conversation")).isEmpty()) {
                    Text("Bu cihazdan henüz konuşma kaydı paylaşılmadı.", color = ParentMuted)
                }
                // Only the last 12 messages are shown. Any role other than "user" is labelled as
                // Meraklı.
                rows(d.optJSONArray("conversation")).takeLast(12).forEach {
                    Text((if (text(it, "role") == "user") "Öğrenci: " else "Meraklı: ") + text(it, "text"))
                }
            }
        }
    }
}

/**
 * The four detail tabs; "Odak modu ve izinler" on the overview opens the last one.
 */
@Composable
fun deviceDetailTabs(selectedTab: MutableState<Int>) {
    // The order sets the indices the detail view tests: 0 overview, 1 usage, 2 conversations, 3
    // focus and permissions.
    listOf("Genel bakış", "Uygulama kullanımı", "Konuşmalar", "Odak ve izinler").forEachIndexed { index, label ->
        Tab(selected = selectedTab.value == index, onClick = { selectedTab.value = index }, text = { Text(label) })
    }
}

/**
 * What the phone last reported: the Meraklı topic, focus mode and today's shared app time.
 */
@Composable
fun deviceSurfaceContent(d: JSONObject) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (d.optBoolean("online")) "Meraklı’da şu anki konu" else "Son bildirilen konu", color = ParentMuted)
        Text(text(d, "topic").ifBlank { "Henüz konu bildirilmedi" }, color = ink, fontWeight = FontWeight.Bold)
        Text("Odak modu: " + if (d.optBoolean("focus")) "Açık" else "Kapalı")
        // Seconds are summed before dividing. Two apps of 90 seconds each total 180/60 = 3 dk
        // here, while the usage tab shows 1 dk for each.
        Text("Bugünkü uygulama kullanımı: ${rows(d.optJSONArray("apps")).sumOf { it.optLong("seconds") } / 60} dk")
    }
}

/**
 * A blocked app offers "İzin ver" to allow it; an unblocked one offers "Engelle" to block it.
 */
@Composable
fun restrictButtonLabel(blocked: Boolean) = Text(if (blocked) "İzin ver" else "Engelle", color = ParentOrange)

/**
 * Sends a focus, lock or restrict command to the child's phone. The server queues it for the device;
 * the device's answer arrives in the "command" of the next device list.
 */
fun sendCommand(
    context: Context,
    studentId: String,
    d: JSONObject,
    type: String,
    enabled: Boolean,
    pkg: String,
): JSONObject = NativeApi(SessionStore(context)).request(
    "/mobile/control/command",
    JSONObject()
        .put("student_id", studentId)
        .put("device_id", text(d, "device_id"))
        .put("type", type)
        .put("enabled", enabled)
        .put("package", pkg),
)
