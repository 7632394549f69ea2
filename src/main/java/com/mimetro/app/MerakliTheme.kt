/*
 * Draws a Compose voice-assistant screen made of three parts: an animated orb that follows an
 * audio level, a four-tab main screen, and a panel for parent sharing settings. The main screen
 * reads MerakliMobileModel's state flow to show the label, progress, errors and the orb. Typed
 * questions and speech-recognizer results both go to model.ask. Lifecycle start and stop events
 * feed model.setForeground, and a grade parsed from the account feeds model.setTrack.
 * MerakliDeviceControl's focus flow and device-owner check together form a managed mode, which
 * blocks back, the leave button and the sharing switch. The settings panel turns sharing on or off
 * through MerakliDeviceControl.
 */
package com.mimetro.app

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.provider.Settings
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

private val Night = Color(0xFF10103D)
internal val Cyan = Color(0xFF21DBF4)
private val Orchid = Color(0xFFA55DFF)

@Composable
fun MerakliVoiceOrb(level: Float, active: Boolean, modifier: Modifier = Modifier) {
    // Eases each jump in level over 100 ms, so the rings, bars and logo grow smoothly rather than
    // in steps.
    val smoothedLevel by animateFloatAsState(level, tween(100), label = "voice level")
    // The looping transition only runs while the orb is active.
    val phase = if (active) {
        // Turns phase linearly from 0 to 2π every 1600 ms and then restarts, so sin(phase) makes
        // one full swing per loop with no jump at the wrap.
        val rhythm by rememberInfiniteTransition(label = "voice motion").animateFloat(
            initialValue = 0f,
            targetValue = (2 * PI).toFloat(),
            animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing)),
            label = "voice phase",
        )
        rhythm
    } else 0f
    // Relative swell shared by the rings and the logo. At level 0 it swings ±0.025, and at level 1
    // it swings ±0.08, which is (1 × 0.055 + 0.025). When inactive it stays 0, so nothing pulses.
    val motion = if (active) (smoothedLevel * 0.055f + 0.025f) * sin(phase) else 0f
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Ring radius is 32% of the shorter side; for a 300 × 300 px canvas that is 96 px.
            val base = minOf(size.width, size.height) * 0.32f
            // A soft glow disc reaching 1.6 × base, which is 153.6 px in the 300 px example, is
            // drawn first so the rings paint over it.
            drawCircle(Brush.radialGradient(listOf(Orchid.copy(alpha = 0.35f), Color.Transparent)), base * 1.6f)
            // Ring 0 is 5 px thick at full alpha. Rings 1 and 2 are 1.5 px thick, sit 6 px and 12
            // px further out, and have alpha 0.75 and 0.5. All three also grow by up to 12 px with
            // the level.
            repeat(3) { ring ->
                drawCircle(
                    Brush.sweepGradient(listOf(Cyan, Orchid, Color(0xFF5067FF), Cyan)),
                    radius = base * (1f + motion) + ring * 6 + smoothedLevel * 12,
                    style = Stroke(width = if (ring == 0) 5f else 1.5f),
                    alpha = 1f - ring * 0.25f,
                )
            }
            // Bar x runs from 4% of the width (index 0) to 0.04 + 32 × 0.02875 = 96% (index 32),
            // so both margins are equal.
            repeat(33) { index ->
                val x = size.width * (index * 0.02875f + 0.04f)
                // This is a half-length, because each bar is drawn both above and below the
                // center. Inactive bars are 3 px. Active bars are 6 px plus level × (12 to 52).
                // The index × 1.7 offset puts each bar at a different point of the sine wave.
                val height = (if (active) 6 + smoothedLevel * (12 + 40 * abs(sin(index * 1.7 + phase))) else 3.0).toFloat()
                // Bars within base + 18 px of the center are skipped so they don't cross the
                // rings. On a 300 px square the cutoff is 114 px, so only indices 0 to 2 (x ≈ 12
                // to 29) and 30 to 32 (x ≈ 271 to 288) are drawn.
                if (abs(x - center.x) > base + 18) {
                    // The first 16 bars are Cyan and the rest are Orchid.
                    drawLine(if (index < 16) Cyan else Orchid, Offset(x, center.y - height), Offset(x, center.y + height), strokeWidth = 5f, cap = StrokeCap.Round)
                }
            }
        }
        // The logo fills 42% of the box and scales by the same swell as the rings, so both pulse
        // in step.
        Image(
            painterResource(R.drawable.merakli_logo),
            contentDescription = "Merakl\u0131 ses halkası",
            modifier = Modifier.fillMaxSize(0.42f).graphicsLayer {
                val swell = 1 + motion
                scaleX = swell
                scaleY = swell
            },
        )
    }
}

@Composable
fun MerakliMobileScreen(account: Account?, leave: () -> Unit) {
    // viewModel() ties the model to the nearest ViewModelStoreOwner, so it outlives recomposition
    // and is not rebuilt on each call.
    val model: MerakliMobileModel = viewModel()
    // The State object itself is passed to the tab content, while state is its delegated value for
    // reading here.
    val modelState = model.state.collectAsState()
    val state by modelState
    // Held as a State so the tab labels and content can share it. The default "Dersim" matches no
    // named branch below and so opens the orb view.
    val tabState = remember { mutableStateOf("Dersim") }
    var selected by tabState
    var question by remember { mutableStateOf("") }
    // Decides whether the start beep plays, and is passed as the second argument of every
    // model.ask call.
    val voiceState = remember { mutableStateOf(true) }
    var spoken by voiceState
    // Takes the first run of digits in the account's grade, so "7. sınıf" gives "7". With no
    // digits or no account it gives "preschool". Keying on the account id resets it when the
    // account changes.
    val trackState = remember(account?.id) { mutableStateOf(Regex("\\d+").find(account?.grade.orEmpty())?.value ?: "preschool") }
    var grade by trackState
    var manualVoice by remember { mutableStateOf(true) }
    // Keyed on grade, so the field empties once a new level has been saved.
    var newLevel by remember(grade) { mutableStateOf("") }
    // Only opens the confirmation dialog; the board is erased from the dialog's confirm button.
    var erase by remember { mutableStateOf(false) }
    // Shared with the tab content, ClearButton and CancelButton, which open or close the history
    // dialog.
    val clearState = remember { mutableStateOf(false) }
    // The lesson opened from the board's list; a new level starts with none.
    val lessonState = remember(grade) { mutableStateOf("") }
    val context = LocalContext.current
    // The ToneGenerator constructor can throw when no audio resource is free. runCatching turns
    // that into null, and every later use through tone?. then just skips the beep.
    val tone = remember { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }.getOrNull() }
    // The value MicrophoneToneRelease returns is this effect's disposal, and it runs when the
    // screen leaves composition or the tone changes.
    DisposableEffect(tone) { MicrophoneToneRelease(tone) }
    val focused by MerakliDeviceControl.focus.collectAsState()
    // Managed mode needs both the focus flag and device ownership of this package.
    val managedFocus = focused && MerakliDeviceControl.manager(context).isDeviceOwnerApp(context.packageName)
    // The empty handler consumes back presses while managed mode is on.
    BackHandler(enabled = managedFocus) {}
    // A cancelled document pick gives a null uri, which is ignored.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::importPack)
    }
    // Runs on first composition and again whenever grade changes, including after a save in
    // Ayarlar.
    LaunchedEffect(grade) { model.setTrack(grade) }
    // Only the first recognized phrase is used. A cancelled or empty result gives null, and
    // nothing is asked.
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spokenText = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (spokenText != null) model.ask(spokenText, spoken)
    }
    // Reopens the model only when the account id changes, not on every recomposition.
    LaunchedEffect(account?.id) { model.open(account) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> model.setForeground(true)
                Lifecycle.Event.ON_STOP -> model.setForeground(false)
                else -> {}
            }
        }
        // Sets the foreground flag from the current lifecycle state right away, before any new
        // event arrives.
        model.setForeground(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        lifecycle.addObserver(observer)
        // The value LifecycleObserverDisposable returns is this effect's disposal, and it gets the
        // lifecycle, the observer and the model.
        LifecycleObserverDisposable(lifecycle, observer, model)
    }

    // Falls back to typing when no speech recognizer can be started.
    fun listen() {
        // Any reply in progress is stopped first, so the assistant is not talking while the
        // microphone listens.
        model.stopReply()
        try {
            // A 90 ms beep, played only when spoken is on and a tone generator exists.
            if (spoken) tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 90)
            // This asks for Turkish, free-form speech and a single result, and ends input after
            // 700 ms of silence, or 500 ms when speech may be complete. launch throws when no
            // activity can handle the intent, and the catch below handles that.
            speech.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR")
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 700L)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 500L)
            )
        } catch (e: Exception) {
            manualVoice = true
            Toast.makeText(context, "Sorunu yazı alanına yazabilirsin.", Toast.LENGTH_LONG).show()
        }
    }
    // Draws each tab's content: transcript, board, history and settings.
    val content = MerakliMobileBoxContent(trackState, model, lessonState, modelState, voiceState, tabState, clearState, importer, context, account, ::listen)

    // A dark scheme in the app's own colors that applies to everything below, including both
    // dialogs.
    MaterialTheme(colorScheme = darkColorScheme(primary = Cyan, secondary = Orchid, background = Night, surface = Color(0xFF20204E), onSurface = Color.White)) {
        // safeDrawingPadding and imePadding keep the column clear of system bars and the on-screen
        // keyboard.
        Column(
            modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Night, Color(0xFF211452)))).safeDrawingPadding().imePadding().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.merakli_logo), contentDescription = "Merakl\u0131", modifier = Modifier.size(42.dp))
                Text("Merakl\u0131", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Finishes the lesson before leaving. The button is disabled in managed mode, so
                // the screen cannot be left this way.
                TextButton({ model.finishLesson(); leave() }, enabled = !managedFocus) {
                    Text(if (account != null) "Dersi bitirdim \u2728" else "Çıkış", color = Color.White)
                }
            }
            // The label, progress bar and error line appear only while the model state gives them,
            // and the error is cut to two lines.
            if (state.label.isNotBlank()) Text(state.label, color = Cyan, fontSize = 12.sp)
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { error ->
                Text(error, color = Color(0xFFFFCE9C), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Its constraints size the orb and are the scope given to the tab content.
            BoxWithConstraints(modifier = Modifier.weight(1f)) {
                when (selected) {
                    "Ayarlar" -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Seviye: $grade", color = Color.White)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(newLevel, { newLevel = it }, modifier = Modifier.weight(1f), singleLine = true, label = { Text("Yeni seviye") })
                            // Saving trims the text and changes grade, which resets newLevel and
                            // the open lesson (both keyed on grade) and starts setTrack again.
                            TextButton({ grade = newLevel.trim() }, enabled = newLevel.isNotBlank()) { Text("Kaydet") }
                        }
                        Box(Modifier.weight(1f)) { content(this@BoxWithConstraints) }
                    }
                    "Tahta" -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Çizimler ve şekiller", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        Box(Modifier.weight(1f)) { content(this@BoxWithConstraints) }
                        OutlinedButton({ erase = true }) { Text("Geleni sıfırla") }
                    }
                    "Geçmiş" -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Öğrendiklerin", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        Text("Tamamladığın konular ve Merakl\u0131'nın bulduğu tekrar aralıkları burada saklanır.", color = Color(0xFFD6E0EC))
                        Box(Modifier.weight(1f)) { content(this@BoxWithConstraints) }
                    }
                    // The orb sits above the transcript and takes at most a third of the height.
                    else -> Column(Modifier.fillMaxSize()) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            MerakliVoiceOrb(
                                level = state.audioLevel,
                                active = state.listening || state.speaking || state.busy,
                                modifier = Modifier.size(minOf(this@BoxWithConstraints.maxWidth, this@BoxWithConstraints.maxHeight / 3)),
                            )
                        }
                        Box(Modifier.weight(1f)) { content(this@BoxWithConstraints) }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(question, { question = it }, modifier = Modifier.weight(1f), label = { Text("Aklındakini yaz") }, maxLines = 3)
                // Sends the typed question and then clears the field; blank text keeps the button
                // disabled.
                TextButton({ model.ask(question, spoken); question = "" }, enabled = question.isNotBlank(), content = MerakliLabels.askLabel)
            }
            Row(Modifier.fillMaxWidth().testTag("voice-controls"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = StopReplyAction(model),
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    contentPadding = PaddingValues(4.dp),
                ) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(19.dp), tint = Cyan)
                    Spacer(Modifier.width(4.dp))
                    Text("Sustur", maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                }
                // Always enabled; on a click, listen() stops the reply, beeps and starts
                // recognition, or falls back to typing.
                Button(
                    onClick = { listen() },
                    modifier = Modifier.weight(1.65f).height(56.dp),
                    enabled = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Orchid),
                    contentPadding = PaddingValues(4.dp),
                ) {
                    Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Dinliyorum",
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 12.sp,
                    )
                }
            }
            Row(Modifier.fillMaxWidth().background(Color(0xFF24204D), RoundedCornerShape(22.dp)), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                listOf("Dersim", "Tahta", "Geçmiş", "Ayarlar").forEach {
                    // Switching tabs only changes the selected string; TabButtonLabel reads the
                    // same tabState to draw its label.
                    TextButton({ selected = it }) { TabButtonLabel(it, tabState) }
                }
            }
        }
        // Only the Sil button erases the board. The other button and a dismissal just close the
        // dialog.
        if (erase) AlertDialog({ erase = false }, confirmButton = { TextButton({ model.eraseBoard(); erase = false }) { Text("Sil") } }, dismissButton = { TextButton({ erase = false }) { Text("Vazgeç") } }, title = { Text("Tahta temiz başlasın mı?") }, text = { Text("Matematik ve diğer dersler için Merakl\u0131'nın ayrı tahtaya ihtiyacı yok; yazı, şekil ve dosyalar kendi içindedir.") })
        // The history is cleared only through ClearButton. Every other way out just closes the dialog.
        if (clearState.value) AlertDialog({ clearState.value = false }, confirmButton = { ClearButton(model, account, clearState) }, dismissButton = { CancelButton(clearState) }, title = MerakliLabels.clearHistoryTitle, text = MerakliLabels.clearHistoryText)
    }
}

@Composable
fun MerakliSharingSettings(account: Account?) {
    val context = LocalContext.current
    // Starts from the stored enabled flag for this account and resets when the account changes;
    // with no account it is false.
    var sharing by remember(account?.id) { mutableStateOf(account != null && MerakliDeviceControl.enabled(context, account.id)) }
    val status by MerakliDeviceControl.status.collectAsState()
    val focused by MerakliDeviceControl.focus.collectAsState()
    val managed = focused && MerakliDeviceControl.manager(context).isDeviceOwnerApp(context.packageName)
    // A granted permission starts sharing for the account. A denial, or a missing account, turns
    // the switch off and shows a toast.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && account != null) {
            sharing = true
            MerakliDeviceControl.start(context, account.id)
        } else {
            sharing = false
            Toast.makeText(context, "Veli bağlantısı için bildirim izni gerekli.", Toast.LENGTH_LONG).show()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Veli bağlantısı", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Text("Açtığında Merakl\u0131 konuşmaların, çalıştığın konu ve izin verdiğin uygulama kullanım süreleri eşleştirilmiş velinle paylaşılır. Arka planda bağlantı açıkken bildirim gösterilir. Diğer uygulamaların mesajları, ekran görüntüleri ve mikrofon kaydı toplanmaz.", color = Color(0xFFDAD4F0))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Veliyle paylaş", color = Color.White, modifier = Modifier.weight(1f))
            // Turning it on with an account needs POST_NOTIFICATIONS on SDK 33 and above. If that
            // is missing, the request is launched and sharing waits for the callback. Any other
            // change stops the service and stores the flag as off for the account.
            Switch(sharing, {
                if (it && account != null) {
                    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        sharing = true
                        MerakliDeviceControl.start(context, account.id)
                    }
                } else {
                    sharing = false
                    MerakliDeviceControl.stop(context)
                    if (account != null) MerakliDeviceControl.setEnabled(context, account.id, false)
                }
            }, enabled = account != null && !managed)
        }
        // Status text from MerakliDeviceControl's status flow, updated as the flow emits.
        Text(status, color = Cyan)
        if (managed) Text("Kilitli ders modunu velin kendi panelinden kapatabilir.", color = Color.White)
        // Opens the system usage-access settings; the button works only while sharing is on.
        OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }, enabled = sharing) { Text("1. Erişim izni ver") }
        // Opens the system prompt to add the device admin from MerakliDeviceControl.admin, with an
        // explanation shown to the user. It is enabled only while sharing.
        OutlinedButton(onClick = {
            context.startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MerakliDeviceControl.admin(context))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Eşleştirilmiş velinin ekranı kilitlemesine izin verir. Verileri silme yetkisi istemez."))
        }, enabled = sharing) { Text("2. Kilit yetkisini etkinleştir") }
        Text("Normal Android kurulumunda tam ekran, uygulamadan çıkışı engellemez. Uygulama kısıtlama ve kilitli ders modu yalnızca ayrıca yönetilen cihazlarda çalışır. Deneme üyeliğinde kilitli mod kullanılmaz.", color = Color(0xFFBEB4DA), fontSize = 12.sp)
    }
}
