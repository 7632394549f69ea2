package com.mimetro.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput

const val PASSWORD = "sifre1234"

fun ComposeTestRule.count(text: String, substring: Boolean = true) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

/** Waits (with the app's background work running) until a node with this text is shown. */
fun ComposeTestRule.await(text: String, timeout: Long = 15_000) = waitUntil(timeout) { count(text) > 0 }

fun ComposeTestRule.type(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(value)

fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    onAllNodes(hasText(text, substring = substring))[0].also { runCatching { it.performScrollTo() } }.performClick()
}

/** Signs in from MerakliLogin, as a user does. */
fun ComposeTestRule.signIn(email: String, password: String = PASSWORD) {
    await("E-posta")
    type("E-posta", email)
    type("Şifre", password)
    tap("Meraklı’ya giriş yap", substring = true)
}
