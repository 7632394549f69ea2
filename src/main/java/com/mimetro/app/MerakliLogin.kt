/*
 * Renders a sign-in screen as one composable that reports user actions only through the callbacks
 * it is given. The caller owns the busy and error state; the composable keeps only the field text
 * and the password-visibility flag. submit receives the trimmed e-mail and the password as typed,
 * and the password field is emptied straight after. While busy is true, every action button is
 * disabled. A local dark colour scheme is applied, so the screen's look does not depend on the
 * surrounding app theme.
 */
package com.mimetro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MerakliLogin(busy: Boolean, error: String?, demo: () -> Unit, register: () -> Unit, submit: (String, String) -> Unit) {
    // rememberSaveable keeps the e-mail across configuration changes and activity recreation,
    // while password and visible use plain remember, so they reset to empty and hidden and the
    // password is never put into saved instance state.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    // The handler is read here because composition locals can only be read in composable scope,
    // not inside the click lambda that uses it.
    val uri = LocalUriHandler.current
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFAD68FF), surface = Color(0xFF211947), onSurface = Color.White)) {
        // The gradient is applied before safeDrawingPadding, so it still paints behind system bars
        // and cutouts while the content stays inside the safe area.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF090A27), Color(0xFF20124B), Color(0xFF090A27)))).safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
            // widthIn caps the form at 480dp on wide screens; imePadding comes before
            // verticalScroll, so the scroll viewport shrinks when the keyboard opens and lower
            // fields can still be scrolled into view.
            Column(Modifier.widthIn(max = 480.dp).fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                MerakliVoiceOrb(0f, false, Modifier.size(180.dp))
                Text("Merakl\u0131", color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.Bold)
                Text("Birlikte ke\u015ffedelim.", color = Color(0xFF83DFF7), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("\u00d6\u011frenme yolculu\u011fun burada ba\u015fl\u0131yor.", color = Color(0xFFC9C3EB))
                Surface(shape = RoundedCornerShape(28.dp), color = Color(0xDD25194F)) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        OutlinedTextField(email, { email = it }, label = { Text("E-posta") }, modifier = Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                        // The transformation only changes what is drawn; password always holds the
                        // plain text, and the trailing button flips visible, which also swaps its
                        // own label.
                        OutlinedTextField(password, { password = it }, label = { Text("\u015eifre") }, modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), trailingIcon = { TextButton({ visible = !visible }) { Text(if (visible) "Gizle" else "G\u00f6ster") } })
                        // Opens a fixed external address through the platform URI handler and
                        // changes no state on this screen.
                        TextButton({ uri.openUri("https://ornekokul.example/sifremi-unuttum") }, Modifier.align(Alignment.End)) { Text("\u015eifreni mi unuttun?") }
                        // The message is shown as given and is never cleared here, so it stays
                        // until the caller passes null.
                        if (error != null) Text(error, color = Color(0xFFFFC5BA))
                        // The password is cleared after every submit attempt; the e-mail is kept.
                        Button({ submit(email.trim(), password); password = "" }, Modifier.fillMaxWidth().height(56.dp), enabled = !busy && email.isNotBlank() && password.isNotBlank()) {
                            // The spinner replaces the label only while busy, when the button is
                            // also disabled.
                            if (busy) CircularProgressIndicator(Modifier.size(22.dp)) else Text("Merakl\u0131\u2019ya giri\u015f yap \u2192", fontSize = 17.sp)
                        }
                    }
                }
                // The demo and register actions are guarded by busy alone and do not depend on
                // what is typed in the fields.
                OutlinedButton(demo, Modifier.fillMaxWidth().height(54.dp), enabled = !busy) { Text("Test hesab\u0131 ile \u00fccretsiz dene") }
                TextButton(register, enabled = !busy) { Text("Hesab\u0131n yok mu? Merhaba de \u2192") }
                Text("Ornekokul hesab\u0131nla g\u00fcvenle ba\u011flan.", color = Color(0xFFBFB8D9), fontSize = 13.sp)
            }
        }
    }
}
