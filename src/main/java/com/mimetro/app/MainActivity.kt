/*
 * Builds the app's whole Compose interface from a single activity, and draws the brand, the
 * artwork and the welcome, login and registration screens that it switches between. MainActivity
 * gets a NativeModel, watches its state and picks a screen: a restore view while the session is
 * coming back, the sign-in or registration flow when there is no account, and the signed-in
 * screens otherwise. Intents from study notifications are kept in Compose state by onCreate and
 * onNewIntent. An effect reads them once an account is loaded and the model is idle. The screens
 * never touch the model themselves; they take callbacks that MainActivity wires to model calls.
 * Picker, StatusMessages, InfoCard and fieldLabel are small shared pieces.
 */
package com.mimetro.app

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONObject

/**
 * On the JVM both paper and Paper would compile to a getter named getPaper, and ink and Ink to
 * getInk, so these explicit JVM names stop the clash. The lowercase colours feed the Material
 * theme in onCreate.
 */
@get:JvmName("getPaperTheme")
val paper = Color(0xFFF7F4EA)
@get:JvmName("getInkTheme")
val ink = Color(0xFF172033)
val violet = Color(0xFF6D28D9)

/**
 * Every screen is chosen inside the setContent block from the model's state, so this activity
 * keeps only the two notification fields as its own state.
 */
class MainActivity : ComponentActivity() {
    // These are Compose state, so a write from onNewIntent recomposes and restarts the
    // notification effect keyed on openNotifications. notificationTarget is read inside that
    // effect but is not one of its keys.
    private var openNotifications by mutableStateOf(false)
    private var notificationTarget by mutableStateOf<Intent?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent keeps getIntent in step with the notification that was
        // tapped most recently.
        setIntent(intent)
        openNotifications = intent.getBooleanExtra("study_notification", false)
        // A copy of the intent is kept, and the effect takes it once and then clears the field.
        notificationTarget = Intent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is only set on a fresh start; when the activity is recreated with a saved
        // bundle, such as after a rotation, a notification already handled is not opened again.
        super.onCreate(savedInstanceState); openNotifications = savedInstanceState == null && intent.getBooleanExtra("study_notification", false)
        notificationTarget = Intent(intent)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = violet, background = paper, surface = Color.White, onSurface = ink)) {
                // viewModel() keeps one NativeModel across configuration changes, and collecting
                // with lifecycle pauses collection while the activity is below the started state.
                val model: NativeModel = viewModel(); val state = model.state.collectAsStateWithLifecycle()
                StudyNotificationSetup(state.value.account, state.value.restoring)
                // Handle a tapped study notification once the account is loaded.
                LaunchedEffect(openNotifications, state.value.account?.id, state.value.busy) {
                    // Because busy and the account id are effect keys, a tap that arrives before
                    // sign-in is restored waits here and runs once both conditions hold. The flag
                    // is cleared first so the same tap is handled only once.
                    if (openNotifications && state.value.account != null && !state.value.busy) {
                        openNotifications = false
                        val target = notificationTarget; notificationTarget = null
                        // A missing or blank recipient counts as addressed to the current account;
                        // only a non-blank id that differs from it is dropped.
                        val recipient = target?.getStringExtra("notification_recipient").orEmpty()
                        // Notifications addressed to another account are ignored.
                        if (recipient.isNotBlank() && recipient != state.value.account?.id) return@LaunchedEffect
                        val student = target?.getStringExtra("notification_student").orEmpty()
                        val kind = target?.getStringExtra("notification_kind").orEmpty()
                        val homeworkId = target?.getStringExtra("notification_homework").orEmpty()
                        // The routing order matters: for example, kind "homework_due" opens the
                        // homework even when a student is present and even if homeworkId is empty.
                        // If kind is not a homework one, a student id like "s1" shown to a "veli"
                        // or "ogretmen" account calls report with {"id":"s1"}, and any other case
                        // loads the notifications tab.
                        if (kind.startsWith("homework")) model.openNotificationHomework(homeworkId)
                        else if (student.isNotBlank() && state.value.account?.role in listOf("veli", "ogretmen")) model.report(JSONObject().put("id", student))
                        else model.load("notifications")
                    }
                }
                val merakliFocus by MerakliDeviceControl.focus.collectAsStateWithLifecycle()
                // The window is updated on every change of focus, but the "merakli" tab is loaded
                // only when focus turns true for an "ogrenci" account.
                LaunchedEffect(merakliFocus) {
                    MerakliDeviceControl.applyWindow(this@MainActivity, merakliFocus)
                    if (merakliFocus && state.value.account?.role == "ogrenci") model.load("merakli")
                }
                LaunchedEffect(state.value.account?.id, state.value.restoring) {
                    // Nothing is started or stopped while restoring, so a half-restored session
                    // does not stop control that it would restart a moment later. After a logout
                    // the account is null, its role is not "ogrenci", and control is stopped.
                    if (!state.value.restoring) {
                        val account = state.value.account
                        if (account?.role != "ogrenci") MerakliDeviceControl.stop(this@MainActivity)
                        else if (MerakliDeviceControl.enabled(this@MainActivity, account.id)) MerakliDeviceControl.start(this@MainActivity, account.id)
                    }
                }
                // choice holds the selected role or "demo", and register switches to the
                // registration form; both survive recreation through rememberSaveable.
                var choice by rememberSaveable { mutableStateOf<String?>(null) }; var register by rememberSaveable { mutableStateOf(false) }
                // Clearing register once an account exists means that after a later logout the
                // flow opens on the login form, not on a registration form left behind.
                LaunchedEffect(state.value.account) { if (state.value.account != null) register = false }
                when {
                    // While restoring, a spinner shows only when busy; otherwise the last error,
                    // or a waiting message if there is none, is shown with a retry button and a
                    // reset that calls logout.
                    state.value.restoring -> Column(Modifier.fillMaxSize().safeDrawingPadding().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Brand(false); Spacer(Modifier.height(24.dp))
                        if (state.value.busy) { CircularProgressIndicator(); Text("Hesabın açılıyor…") }
                        else { Text(state.value.error ?: "Bağlantı bekleniyor."); Button(onClick = { model.restoreSession() }) { Text("Tekrar dene") }; TextButton(onClick = { model.logout() }) { Text("Oturumu sıfırla") } }
                    }
                    state.value.account == null -> {
                        // Back is only taken over inside a chosen flow and never mid-request. It
                        // leaves registration first, and a second back clears the choice.
                        BackHandler(enabled = choice != null && !state.value.busy) { if (register) register = false else choice = null }
                        when {
                            choice == "demo" -> MerakliMobileScreen(null) { choice = null }
                            // The branches are checked top to bottom, so demo wins over
                            // everything. Without registration MerakliLogin is shown, and its
                            // create-account callback sets choice to "ogrenci" and register to
                            // true, which falls through to RegistrationScreen below.
                            !register -> MerakliLogin(state.value.busy, state.value.error, { choice = "demo" }, { choice = "ogrenci"; register = true }) { email, password ->
                                model.login(email, password, "ogrenci")
                            }
                            choice == null -> WelcomeScreen { choice = it }
                            // choice is non-null here because MerakliLogin's only route into
                            // registration sets it first.
                            register -> RegistrationScreen(choice!!, state.value, { register = false }) { model.register(it, choice!!) }
                            else -> LoginScreen(choice!!, state.value.busy, state.value.error, { choice = null }, { register = true }) { email, password ->
                                model.login(email, password, choice!!)
                            }
                        }
                    }
                    // For an "ogrenci" account both the "merakli" and "home" tabs show the mobile
                    // screen, whose callback loads "profile"; every other role and tab goes to
                    // DashboardScreen.
                    state.value.account?.role == "ogrenci" && (state.value.tab == "merakli" || state.value.tab == "home") -> MerakliMobileScreen(state.value.account) { model.load("profile") }
                    else -> DashboardScreen(state.value, model)
                }
            }
        }
    }
}


/**
 * A second palette used by the screens below; Ink and Paper differ from the lowercase ink and
 * paper used by the theme.
 */
val Ink = Color(0xFF102C46)
val Orange = Color(0xFFF27B18)
val Mint = Color(0xFFBCE9E4)
val Paper = Color(0xFFF6F3ED)
val Green = Color(0xFFDFF3E8)

@Composable
fun Brand(white: Boolean = false) {
    Row(verticalAlignment = Alignment.Top) {
        Image(painterResource(R.drawable.merakli_logo), "Merakl\u0131", Modifier.size(48.dp))
        Column {
            Text("Merakl\u0131", color = if (white) Color.White else Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("By Ornekokul.example", color = if (white) Color.White else Ink, fontSize = 11.sp)
        }
    }
}

@Composable
fun BookArt(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The artwork is laid out on a 360x240 grid and scaled to the canvas size.
        val sx = size.width / 360f
        val sy = size.height / 240f
        // The scale is applied per axis, so the art stretches instead of keeping its ratio: on a
        // 720 by 240 canvas sx is 2 and sy is 1, and the first oval starts at x 48, y 42.
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            drawOval(Color(0xFF6D5C8C), Offset(24f, 42f), Size(306f, 153f), style = Stroke(1f))
            drawOval(Color(0xFF554766), Offset(65f, 18f), Size(235f, 205f), style = Stroke(1f))
            drawPath(Path().apply { moveTo(88f,106f); lineTo(181f,61f); lineTo(286f,111f); lineTo(286f,173f); lineTo(204f,216f); lineTo(88f,168f); close() }, Color(0xFF8C70CB))
            drawPath(Path().apply { moveTo(107f,80f); quadraticTo(152f,76f,195f,106f); lineTo(195f,179f); quadraticTo(148f,149f,107f,152f); close() }, Color(0xFFFFDBAB))
            drawPath(Path().apply { moveTo(195f,106f); quadraticTo(232f,75f,267f,79f); lineTo(267f,150f); quadraticTo(229f,149f,195f,179f); close() }, Color(0xFFFFEACB))
            // Each pass draws one line on each page, so i = 0, 1, 2 moves the pairs 0, 13 and 26
            // units down.
            repeat(3) { i -> drawLine(Color(0xFFC49C77), Offset(120f,99f+i*13), Offset(179f,122f+i*13), 2f); drawLine(Color(0xFFC49C77), Offset(211f,120f+i*13), Offset(251f,99f+i*13), 2f) }
            // The two crossing lines run 12 units each side of the circle centre at 65,173, which
            // makes a plus sign inside the circle.
            drawCircle(Green, 23f, Offset(65f,173f)); drawLine(Ink, Offset(53f,173f), Offset(77f,173f), 3f); drawLine(Ink, Offset(65f,161f), Offset(65f,185f), 3f)
            drawCircle(Color(0xFFFFC494), 22f, Offset(300f,61f)); drawCircle(Mint, 5f, Offset(58f,72f)); drawLine(Green, Offset(297f,180f), Offset(317f,180f), 2f); drawLine(Green, Offset(307f,170f), Offset(307f,190f), 2f)
        }
    }
}

@Composable
fun WelcomeScreen(select: (String) -> Unit) {
    // verticalScroll comes after safeDrawingPadding, so content scrolls inside the safe area and
    // the padding of 26 scrolls with it.
    Column(Modifier.fillMaxSize().background(Ink).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(26.dp)) {
        Brand(true)
        TextButton(onClick = { select("demo") }) { Text("\u00dccretsiz dene", color = Mint) }
        Spacer(Modifier.height(30.dp))
        Text("HER \u015eEY B\u0130R MERAKLA BA\u015eLAR", color = Mint, fontSize = 9.sp, letterSpacing = 1.8.sp)
        Spacer(Modifier.height(16.dp))
        Text("Gelece\u011fin,\nke\u015ffetti\u011fin", color = Color.White, fontSize = 43.sp, fontWeight = FontWeight.Bold, lineHeight = 46.sp)
        Text("yerde.", color = Mint, fontSize = 43.sp, fontWeight = FontWeight.Bold)
        BookArt(Modifier.fillMaxWidth().height(225.dp))
        Text("Derslerden daha fazlas\u0131.\nSana ait bir \u00f6\u011frenme d\u00fcnyas\u0131.", color = Color(0xFFD4CADF), fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(24.dp))
        // The role buttons sit in two rows of two, and each button takes half of its row's width
        // through weight(1f). Only the "ogrenci" button uses the light Green fill with Ink text.
        listOf(listOf("ogrenci","veli"),listOf("ogretmen","admin")).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
                row.forEach { role -> Button(onClick = { select(role) }, colors = ButtonDefaults.buttonColors(if (role=="ogrenci") Green else Color(0xFF403550), if (role=="ogrenci") Ink else Color.White), shape = RoundedCornerShape(16.dp), modifier = Modifier.weight(1f).height(56.dp)) { Text(roleLabel(role)); Spacer(Modifier.weight(1f)); Text("\u2197") } }
            }
            Spacer(Modifier.height(10.dp))
        }
        Text("Android \u00b7 Telefon ve tablet", Modifier.padding(top = 18.dp).align(Alignment.CenterHorizontally), color = Mint, fontSize = 10.sp)
    }
}

@Composable
fun LoginScreen(role: String, busy: Boolean, error: String?, back: () -> Unit, onAlternate: () -> Unit = {}, submit: (String, String) -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    // The password uses remember, not rememberSaveable, so it is never put into saved instance
    // state and is lost when the activity is recreated, while email survives.
    var password by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Paper).safeDrawingPadding().imePadding().verticalScroll(rememberScrollState())) {
        Column(Modifier.fillMaxWidth().background(Ink, RoundedCornerShape(bottomEnd = 30.dp, bottomStart = 30.dp)).padding(26.dp)) {
            Brand(true); Spacer(Modifier.height(24.dp))
            // Three roles get their own headline; the else branch covers "ogrenci" and any other
            // role.
            Text(when(role){"ogretmen"->"Bir fikirle\nd\u00fcnyas\u0131 de\u011fi\u015fir."; "veli"->"Birlikte b\u00fcy\u00fcyen\nbir gelecek."; "admin"->"B\u00fcy\u00fck resmi g\u00f6r."; else->"Bug\u00fcn kendini\n\u015fa\u015f\u0131rt."}, color=Color.White, fontSize=30.sp, fontWeight=FontWeight.Bold, lineHeight=34.sp)
            Text("${roleLabel(role)} alan\u0131", Modifier.padding(top=12.dp), color=Mint)
        }
        Column(Modifier.padding(26.dp), Arrangement.spacedBy(16.dp)) {
            TextButton(onClick = back, enabled = !busy) { Text("\u2190 Geri") }
            Text("Ho\u015f geldin yeniden.", color=Ink, fontSize=29.sp, fontWeight=FontWeight.SemiBold)
            Text("Mevcut Ornekokul hesab\u0131nla giri\u015f yap.", color=Color(0xFF7F718D), fontSize=13.sp)
            OutlinedTextField(email, { email=it }, enabled = !busy, label={Text("E-posta")}, singleLine=true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier=Modifier.fillMaxWidth(), shape=RoundedCornerShape(16.dp))
            OutlinedTextField(password, { password=it }, enabled=!busy, label={Text("\u015eifre")}, singleLine=true, modifier=Modifier.fillMaxWidth(), visualTransformation=if(visible)VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Password), trailingIcon={TextButton({visible=!visible}){Text(if(visible)"Gizle" else "G\u00f6ster")}}, shape=RoundedCornerShape(16.dp))
            if (error != null) Text(error, color=MaterialTheme.colorScheme.error, fontSize=13.sp)
            // The password is cleared straight after submit, whatever the outcome. The button
            // needs only an '@' in the email and a non-empty password, so "a@b" with "x" is
            // accepted here and any further checks are left to the login call.
            Button({ submit(email, password); password = "" }, Modifier.fillMaxWidth().height(54.dp), enabled=!busy&&email.contains('@')&&password.isNotEmpty(), shape=RoundedCornerShape(16.dp)) {
                if (busy) CircularProgressIndicator(Modifier.size(22.dp), color=Color.White, strokeWidth=2.dp) else Text("Giri\u015f yap   \u2197")
            }
            // Only "ogrenci" and "veli" get the create-account button; the other roles can only
            // sign in.
            if (role in listOf("ogrenci", "veli")) {
                TextButton(onClick = onAlternate, enabled = !busy) { Text("Hesap olu\u015ftur") }
            }
            Text("\u015eifren cihazda saklanmaz. \u00c7\u0131k\u0131\u015f yapana kadar oturumun a\u00e7\u0131k kal\u0131r.", color=Color(0xFF887C96), fontSize=11.sp, lineHeight=17.sp)
        }
    }
}

@Composable
fun RegistrationScreen(role: String, state: NativeState, back: () -> Unit, submit: (JSONObject) -> Unit) {
    var full by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var grade by rememberSaveable { mutableStateOf("") }
    // The email is trimmed before matching, but the password is not, so "abcd1234" passes at
    // exactly 8 characters and " abc123 " counts its spaces.
    val ready = !state.busy && full.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() && password.length >= 8
    Column(Modifier.fillMaxSize().background(Paper).safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement=Arrangement.spacedBy(16.dp)) {
        Brand()
        TextButton(back, enabled = !state.busy) { Text("\u2190 Geri") }
        Text("Ke\u015ffe kat\u0131l.", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Ink)
        Text("${roleLabel(role)} hesab\u0131 olu\u015ftur", color = Orange)
        OutlinedTextField(full, { full = it }, label={Text("Ad soyad")}, singleLine=true, modifier=Modifier.fillMaxWidth())
        OutlinedTextField(email, { email = it }, label={Text("E-posta")}, singleLine=true, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Email), modifier=Modifier.fillMaxWidth())
        OutlinedTextField(password, { password = it }, label={Text("\u015eifre, en az 8 karakter")}, singleLine=true, visualTransformation=PasswordVisualTransformation(), keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Password), modifier=Modifier.fillMaxWidth())
        // Only "ogrenci" sees the grade picker; for other roles grade stays empty and is still
        // sent as an empty gradeLevel.
        if (role == "ogrenci") {
            // Keys are "1" to "12" plus "Mezun", and each label is the number followed by a
            // suffix, so choosing 7 stores "7".
            Picker("S\u0131n\u0131f", grade, (1..12).map { "$it" to "$it. s\u0131n\u0131f" } + listOf("Mezun" to "Mezun")) { grade = it }
        }
        StatusMessages(state)
        // Name and email are sent trimmed and the password as typed; the password field is then
        // cleared, while the other fields are kept for a retry.
        Button(
            onClick = {
                submit(
                    JSONObject()
                        .put("fullName", full.trim())
                        .put("email", email.trim())
                        .put("password", password)
                        .put("gradeLevel", grade),
                )
                password = ""
            },
            enabled = ready,
            modifier = Modifier.fillMaxWidth().height(54.dp),
        ) { Text("Hesab\u0131 olu\u015ftur") }
    }
}

@Composable
fun InfoCard(title: String, body: String) {
    // These positional arguments are the modifier, the shape and the surface colour.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), Color.White) {
        Column(Modifier.padding(22.dp)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Text(body, color = Color(0xFF69717B), fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

/**
 * Looks a key up in a fixed table; a key that is not in the table is returned unchanged, so
 * "phone" comes back as "phone".
 */
fun fieldLabel(key: String): String = mapOf("full_name" to "Ad soyad", "name" to "Ad", "title" to "Ba\u015fl\u0131k", "description" to "A\u00e7\u0131klama", "detail" to "Ayr\u0131nt\u0131", "email" to "E-posta", "role" to "Rol", "subject" to "Ders", "teacher_name" to "\u00d6\u011fretmen", "starts_at" to "Ba\u015flang\u0131\u00e7", "grade" to "S\u0131n\u0131f", "completed" to "Tamamland\u0131")[key] ?: key

/**
 * A labelled choice from key/label pairs; the current key shows its label, and a tap opens the list.
 */
@Composable
fun Picker(label: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    // open is local to each picker, and a selection closes the menu before onSelect runs.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Color(0xFF69717B), fontSize = 13.sp)
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // A selected key with no matching option, such as the empty starting grade, falls back
            // to a fixed prompt instead of showing the raw key.
            Text(options.firstOrNull { it.first == selected }?.second ?: "Se\u00e7")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (key, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(key) }) }
        }
    }
}

/** The last error and the last success message of the state, each only when present. */
@Composable
fun StatusMessages(state: NativeState) {
    // When error and success are both set, both are shown, the error first.
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    state.success?.let { Text(it, color = Color(0xFF1B7F4B), fontSize = 13.sp) }
}
