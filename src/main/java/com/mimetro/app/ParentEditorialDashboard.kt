package com.mimetro.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

val EditorialNavy = Color(0xFF102C46)
val EditorialGold = Color(0xFFE0A526)
val EditorialOrange = Color(0xFFF27B18)
val EditorialMuted = Color(0xFF69758B)

/**
 * A parent's home, study sessions, homework and profile tabs (and, reached from here, any other
 * tab as plain editorial rows), for the child picked in state.parentStudentId.
 */
@Composable
fun ParentEditorialDashboard(state: NativeState, model: NativeModel) {
    // The linked students come with the home sections; the picked one is the child shown here.
    val students = state.dashboard["students"].orEmpty()
    val student = students.firstOrNull { it.text("id") == state.parentStudentId }
    val selected = student ?: JSONObject()
    val name = student?.text("full_name").orEmpty()
    // The child's report carries the study sessions; until it arrives the totals show dashes.
    val recordsReady = state.parentLearning != null
    val sessions = state.parentLearning?.optJSONArray("sessions").rows()
    val today = LocalDate.now()
    // The live status is the child's online computer as the monitor last reported it.
    val current = groupParentDevices(state.parentMonitor?.optJSONArray("devices").rows())
        .firstOrNull { it.current.optBoolean("online") }?.current
    val studentMenu = remember { mutableStateOf(false) }
    val showLink = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val monthState = remember { mutableStateOf(false) }
    val completed = remember { mutableStateOf(false) }
    val noticeFilter = remember { mutableStateOf("Tümü") }
    val recipient = remember { mutableStateOf("") }
    val yearlyPackages = remember { mutableStateOf(false) }
    val month = monthState.value
    val done = completed.value
    val filter = noticeFilter.value
    // Restarted with the tab and the child, so the loop reads the current ones; it pauses while
    // the screen is below STARTED.
    LocalLifecycleOwner.current.let { owner ->
        LaunchedEffect(owner, state.tab, state.parentStudentId) {
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { monitorParentDashboard(state, model) }
        }
    }
    Scaffold(containerColor = Paper, bottomBar = { Surface(color = EditorialNavy) { ParentEditorialTabs(state, model) } }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { Surface(shape = RoundedCornerShape(10.dp), color = EditorialNavy) { Box(Modifier.padding(horizontal = 12.dp)) { ParentEditorialHeader(model, state) } } }
            if (state.busy) item { LinearProgressIndicator(Modifier.fillMaxWidth(), color = EditorialOrange) }
            state.success?.let { message -> item { SuccessNoticeItem(message).invoke(this) } }
            state.error?.let { message -> item { FailureItem(message, model, state)(this) } }
            when (state.tab) {
                "home" -> {
                    item { ParentNameHeadingItem(name) }
                    if (students.isEmpty()) {
                        item { EmptyLinkItem(showLink) }
                    } else {
                        item { StudentMenuItem(students, state, studentMenu, name, model) }
                        item { StudentStatusItem(current, student, model, selected, state) }
                        item { EditorialMetricsRow(recordsReady, sessions, today)(this) }
                        // A dismissed notice is marked read, so only unread ones are shown.
                        val notices = state.dashboard["notifications"].orEmpty().filter { !it.optBoolean("read") }
                        if (notices.isNotEmpty()) {
                            item {
                                EditorialKicker("Bildirimler")
                                Row { listOf("Tümü", "Ödev", "Ders").forEach { label -> TextButton(onClick = { noticeFilter.value = label }) { NoticeFilterLabel(label, noticeFilter) } } }
                            }
                            // "Ödev" keeps the homework notices and "Ders" the lesson ones.
                            val shown = notices.filter { filter == "Tümü" || it.text("kind").startsWith("homework") == (filter == "Ödev") }
                            items(
                                shown.size,
                                ParentEditorialDashboardItemKey({ text(it as JSONObject, "id") }, shown),
                                ParentEditorialDashboardItemContentType(RecordContentType, shown),
                            ) { index -> SessionNoticeItem(shown, model)(this, index) }
                        }
                        item { EditorialKicker("Son çalışmalar") }
                        val recent = sessions.sortedWith(RecentSessionsOrder()).take(5)
                        if (recent.isEmpty()) item { EditorialEmptyItem(recordsReady)(this) }
                        // Each recent session opens the sessions tab.
                        items(recent.size, null, ParentEditorialDashboardItemContentType(SessionContentType, recent)) { index ->
                            RecentSessionItem(recent, model)(this, index)
                        }
                        item { LinkStudentItem(showLink)(this) }
                    }
                }
                "study_sessions" -> {
                    item { RecordsHeadingItem(state, model).invoke(this) }
                    if (students.isNotEmpty()) item { StudentMenuItem(students, state, studentMenu, name, model) }
                    item {
                        Row {
                            listOf(false to "Bu hafta", true to "Bu ay").forEach { (monthly, label) ->
                                TextButton(onClick = { monthState.value = monthly }) { Text(label, color = if (month == monthly) EditorialOrange else EditorialMuted) }
                            }
                        }
                    }
                    // The week starts on Monday and the month on its first day; both end today.
                    val start = if (month) today.withDayOfMonth(1) else today.minusDays(today.dayOfWeek.value - 1L)
                    val period = sessions.filter { val day = it.studyDay(); day != null && !day.isBefore(start) && !day.isAfter(today) }
                    item { EditorialSummaryItem(recordsReady, period, sessions, today, monthState)(this) }
                    if (period.isEmpty()) item { EditorialEmptyItem(recordsReady, period = true)(this) }
                    // Each session opens its own page of the study site.
                    val ordered = period.sortedWith(PeriodSessionsOrder())
                    items(ordered.size, null, ParentEditorialDashboardItemContentType(SessionContentType, ordered)) { index ->
                        PeriodSessionItem(ordered, model)(this, index)
                    }
                }
                "homework" -> {
                    item { RecordsHeadingItem(state, model).invoke(this) }
                    if (students.isNotEmpty()) item { StudentMenuItem(students, state, studentMenu, name, model) }
                    // Only the picked child's homework; its two counts switch between pending and done.
                    val homework = state.rows.filter { it.text("user_id") == state.parentStudentId }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { completed.value = false }) { PendingCountText(homework, completed)(this) }
                            TextButton(onClick = { completed.value = true }) { DoneCountText(homework, completed)(this) }
                        }
                    }
                    val shown = homework.filter { (it.text("status") == "tamamlandi") == done }.sortedWith(HomeworkDueOrder())
                    if (shown.isEmpty() && !state.busy) {
                        item { EditorialEmpty(if (done) "Tamamlanan ödev yok." else "Bekleyen ödev yok.", "Öğretmenin verdiği ödevler son tarihleriyle burada görünür.") }
                    }
                    items(shown.size, null, ParentEditorialDashboardItemContentType(RecordContentType, shown)) { index ->
                        HomeworkItem(shown, model, completed)(this, index)
                    }
                    if (state.hasMore) item { LoadMoreItem(model, state).invoke(this) }
                }
                "profile" -> {
                    item { LinkedStudentsItem(students, model, showLink)(this) }
                    item { PreferencesItem(student, model, selected)(this) }
                    item { SupportItem(model, state)(this) }
                }
                else -> {
                    // Any other tab: its records as editorial rows, with what its module offers.
                    item { RecordsHeadingItem(state, model).invoke(this) }
                    val module = moduleFor(state.tab)
                    if (module != null && state.account?.let { canEdit(module, it) } == true) {
                        item { NewRecordItem(model, state).invoke(this) }
                    }
                    if (state.tab == "packages") item { PackagePeriodItem(yearlyPackages).invoke(this) }
                    if (state.tab == "conversations") item { NewConversationItem(state, model, recipient).invoke(this) }
                    val rows = state.rows
                    items(rows.size) { index ->
                        val row = rows[index]
                        // Packages show their price card; other rows open, conversations as a conversation.
                        if (state.tab == "packages") PackagePriceCard(row, yearlyPackages.value, remember(model, row) { PackageDetailAction(model, row) })
                        else EditorialAction(rowTitle(row), remember(state, model, row) { EditorialRowAction(state, model, row) })
                    }
                    if (state.hasMore) item { LoadMoreItem(model, state).invoke(this) }
                }
            }
        }
    }
    // A wrong code leaves the dialog closed and the server's error on the dashboard.
    if (showLink.value) {
        AlertDialog(
            onDismissRequest = { showLink.value = false },
            confirmButton = { LinkConfirmButton(model, state, showLink, code)() },
            dismissButton = { TextButton(onClick = { showLink.value = false }) { Text("Vazgeç") } },
            title = { Text("Öğrenci hesabını bağla") },
            text = { OutlinedTextField(code.value, { code.value = it }, label = { Text("Bağlantı kodu") }, singleLine = true) },
        )
    }
}

/** The button labels of the parent dashboard, one shared instance each. */
internal object ParentEditorialLabels {
    // The link dialog's confirm button.
    val linkLabel: @Composable RowScope.() -> Unit = { Text("Bağla") }
    // FailureItem's retry button.
    val retryLabel: @Composable RowScope.() -> Unit = { Text("Tekrar dene") }
    // SupportItem's sign-out button.
    val signOutLabel: @Composable RowScope.() -> Unit = { Text("Çıkış yap") }
}

/** Every row of the home's recent sessions opens the sessions tab, whatever the row. */
internal fun RecentSessionAction(model: NativeModel): () -> Unit = StudySessionsLoader(model)

/** Small bold line above a heading or a section. */
@Composable
fun EditorialKicker(text: String, color: Color = EditorialOrange) {
    Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

@Composable
fun EditorialHeading(text: String) {
    Text(text, color = EditorialNavy, fontSize = 30.sp, lineHeight = 36.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold)
}

/** A title and a line saying what will show here, in place of an empty list. */
@Composable
fun EditorialEmpty(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = EditorialNavy, fontSize = 22.sp, fontFamily = FontFamily.Serif)
        Text(body, color = EditorialMuted, fontSize = 14.sp)
    }
}

/** A notification of the account, worded as the system notification is, with a button that dismisses it. */
@Composable
fun EditorialNotice(text: JSONObject, onDismiss: () -> Unit) {
    val notice = studyNoticeText(text.keys().asSequence().associateWith { text.text(it) })
    Surface(shape = RoundedCornerShape(10.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE3DED4))) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(notice.title, color = EditorialNavy, fontWeight = FontWeight.Bold)
                Text(notice.body, color = EditorialMuted, fontSize = 13.sp)
            }
            TextButton(onClick = onDismiss) { Text("Kapat", color = EditorialOrange) }
        }
    }
}

/** A full-width tappable line with an arrow, closed by a rule. */
@Composable
fun EditorialAction(label: String, onClick: () -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = EditorialNavy, fontSize = 17.sp)
            Text("→", color = EditorialOrange, fontWeight = FontWeight.Bold)
        }
        EditorialRule()
    }
}

@Composable
fun EditorialRule() {
    HorizontalDivider(color = EditorialNavy.copy(alpha = .12f))
}

/** The students to pick from; picking one loads that child's study. */
@Composable
fun StudentMenuEntries(students: List<JSONObject>, model: NativeModel, studentMenu: MutableState<Boolean>) {
    students.forEach { student ->
        DropdownMenuItem(
            text = { Text(student.text("full_name")) },
            onClick = {
                studentMenu.value = false
                model.selectParentStudent(student.text("id"))
            },
        )
    }
}

@Composable
fun RowScope.StudentMenuButtonLabel(name: String) {
    Text(name.ifBlank { "Öğrenci seç" }, color = EditorialNavy, fontWeight = FontWeight.SemiBold)
    Text("  ▾", color = EditorialOrange)
}

/** One study session: its day, subject and topic, and the measured time. */
@Composable
fun StudyEditorialRow(row: JSONObject, onClick: () -> Unit) {
    Column {
        Row(
            Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                EditorialKicker(row.studyDay()?.let { DateTimeFormatter.ofPattern("d MMMM EEEE", Locale("tr")).format(it) } ?: "Tarih belirtilmedi", EditorialMuted)
                Text(row.text("subject").ifBlank { "Meraklı" }, color = EditorialNavy, fontSize = 19.sp, fontFamily = FontFamily.Serif)
                if (row.text("topic").isNotBlank()) Text(row.text("topic"), color = EditorialMuted, fontSize = 13.sp, maxLines = 2)
            }
            Text(durationLabel(row.measuredSeconds()), color = EditorialOrange, fontWeight = FontWeight.Bold)
        }
        EditorialRule()
    }
}

@Composable
fun Metric(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        EditorialKicker(label, EditorialMuted)
        Text(value, color = EditorialNavy, fontSize = 30.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold)
    }
}

/** Measured time of each day of this week, Monday to Sunday, as bars; today's bar is orange. */
@Composable
fun WeekBars(sessions: List<JSONObject>, today: LocalDate) {
    val monday = today.minusDays(today.dayOfWeek.value - 1L)
    val days = (0L..6L).map { monday.plusDays(it) }
    val totals = days.map { day -> sessions.filter { it.studyDay() == day }.sumOf { it.measuredSeconds() } }
    // The longest day fills the height; with no study every bar keeps its minimum.
    val longest = totals.max().coerceAtLeast(1L)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
        days.forEachIndexed { index, day ->
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.width(18.dp).height((4 + 60 * totals[index] / longest).toInt().dp).background(if (day == today) EditorialOrange else EditorialGold, RoundedCornerShape(3.dp)))
                Text(listOf("Pt", "Sa", "Ça", "Pe", "Cu", "Ct", "Pz")[index], color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/** "45 dk" under an hour, "2 sa 15 dk" from an hour on. */
fun durationLabel(seconds: Long): String {
    val minutes = seconds / 60
    return if (minutes < 60) "$minutes dk" else "${minutes / 60} sa ${minutes % 60} dk"
}

/** The study time the server measured for a session, in seconds; none measured counts as zero. */
fun JSONObject.measuredSeconds(): Long = optLong("measured_seconds")
@JvmName("measuredSecondsOf")
fun measuredSeconds(row: JSONObject) = row.measuredSeconds()

/** The day of a session: its studied_on date, else the date part of started_at; null when neither reads. */
fun JSONObject.studyDay(): LocalDate? =
    listOf(text("studied_on"), text("started_at")).firstNotNullOfOrNull { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
@JvmName("studyDayOf")
fun studyDay(row: JSONObject) = row.studyDay()
