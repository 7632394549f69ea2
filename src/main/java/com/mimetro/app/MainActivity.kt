package com.mimetro.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONObject

val paper = Color(0xFFF7F4EA)
val ink = Color(0xFF172033)
val violet = Color(0xFF6D28D9)

class MainActivity : ComponentActivity() {
    private var openNotifications by mutableStateOf(false)
    private var notificationTarget by mutableStateOf<Intent?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity intent so later reads of `intent` see this tap rather than the
        // launch intent.
        setIntent(intent)
        openNotifications = intent.getBooleanExtra("study_notification", false)
        // Keeps a copy of the tapped intent; the effect below reads its extras once and then
        // clears it.
        notificationTarget = Intent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); openNotifications = intent.getBooleanExtra("study_notification", false)
        notificationTarget = Intent(intent)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = violet, background = paper, surface = Color.White, onSurface = ink)) {
                val model: NativeModel = viewModel(); val state = model.state.collectAsStateWithLifecycle()
                StudyNotificationSetup(state.value.account, state.value.restoring)
                // Handle a tapped study notification once the account is loaded.
                LaunchedEffect(openNotifications, state.value.account?.id, state.value.busy) {
                    // Keys include busy and account id, so a tap that arrives during login or
                    // restore is held until both settle, then handled.
                    if (openNotifications && state.value.account != null && !state.value.busy) {
                        // Both the flag and the target are cleared before acting, so later re-runs
                        // of this effect for busy or account changes do nothing.
                        openNotifications = false
                        val target = notificationTarget; notificationTarget = null
                        val recipient = target?.getStringExtra("notification_recipient").orEmpty()
                        // Notifications addressed to another account are ignored.
                        if (recipient.isNotBlank() && recipient != state.value.account?.id) return@LaunchedEffect
                        val student = target?.getStringExtra("notification_student").orEmpty()
                        val kind = target?.getStringExtra("notification_kind").orEmpty()
                        val homeworkId = target?.getStringExtra("notification_homework").orEmpty()
                        // Homework kinds take priority over a student id; only veli and ogretmen
                        // accounts open a student report, everyone else lands on the notifications
                        // list.
                        if (kind.startsWith("homework")) model.openNotificationHomework(homeworkId)
                        else if (student.isNotBlank() && state.value.account?.role in listOf("veli", "ogretmen")) model.report(JSONObject().put("id", student))
                        else model.load("notifications")
                    }
                }
                val merakliFocus by MerakliDeviceControl.focus.collectAsStateWithLifecycle()
                // Runs on every focus change, reapplying the window state; students also reload
                // the merakli tab.
                LaunchedEffect(merakliFocus) {
                    MerakliDeviceControl.applyWindow(this@MainActivity, merakliFocus)
                    if (merakliFocus && state.value.account?.role == "ogrenci") model.load("merakli")
                }
                // Waits for restore to finish so a pending session does not stop device control
                // early.
                LaunchedEffect(state.value.account?.id, state.value.restoring) {
                    if (!state.value.restoring) {
                        val account = state.value.account
                        // A null account also counts as not ogrenci, so logging out always stops
                        // it; a student starts it only if it is enabled for that account id.
                        if (account?.role != "ogrenci") MerakliDeviceControl.stop(this@MainActivity)
                        else if (MerakliDeviceControl.enabled(this@MainActivity, account.id)) MerakliDeviceControl.start(this@MainActivity, account.id)
                    }
                }
                var choice by rememberSaveable { mutableStateOf<String?>(null) }; var register by rememberSaveable { mutableStateOf(false) }
                // Clears the registration flag after sign-in so a later logout opens the login
                // screen instead of the form.
                LaunchedEffect(state.value.account) { if (state.value.account != null) register = false }
                when {
                    // Restoring outranks every other screen, including a loaded account.
                    state.value.restoring -> Column(Modifier.fillMaxSize().safeDrawingPadding().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Brand(false); Spacer(Modifier.height(24.dp))
                        if (state.value.busy) { CircularProgressIndicator(); Text("Hesabın açılıyor…") }
                        else { Text(state.value.error ?: "Bağlantı bekleniyor."); Button(onClick = { model.restoreSession() }) { Text("Tekrar dene") }; TextButton(onClick = { model.logout() }) { Text("Oturumu sıfırla") } }
                    }
                    state.value.account == null -> {
                        // Back first leaves the registration form, then the chosen role; it is off
                        // while a request is running.
                        BackHandler(enabled = choice != null && !state.value.busy) { if (register) register = false else choice = null }
                        when {
                            choice == "demo" -> MerakliMobileScreen(null) { choice = null }
                            !register -> MerakliLogin(state.value.busy, state.value.error, { choice = "demo" }, { choice = "ogrenci"; register = true }) { email, password ->
                                model.login(email, password, "ogrenci")
                            }
                            choice == null -> WelcomeScreen { choice = it }
                            // choice is non-null here because the null case is matched above.
                            register -> RegistrationScreen(choice!!, state.value, { register = false }) { model.register(it, choice!!) }
                            else -> LoginScreen(choice!!, state.value.busy, state.value.error, { choice = null }, { register = true }) { email, password ->
                                model.login(email, password, choice!!)
                            }
                        }
                    }
                    // Students on the merakli or home tab get the mobile screen; its callback
                    // opens the profile.
                    state.value.account?.role == "ogrenci" && (state.value.tab == "merakli" || state.value.tab == "home") -> MerakliMobileScreen(state.value.account) { model.load("profile") }
                    else -> DashboardScreen(state.value, model)
                }
            }
        }
    }
}
