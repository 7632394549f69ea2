package com.mimetro.app

import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.mimetro.stub.StubServer
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput

const val PASSWORD = "sifre1234"

fun ComposeTestRule.count(text: String, substring: Boolean = true) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

/**
 * Like waitUntil, but lets Robolectric's clock run on between checks: the parent screens keep an endless
 * animation and a 15-second loop, and with them waitUntil alone stops running the app's posted work.
 */
fun ComposeTestRule.until(timeout: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw ComposeTimeoutException("Condition still not satisfied after $timeout ms")
        mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits (with the app's background work running) until a node with this text is shown. */
fun ComposeTestRule.await(text: String, timeout: Long = 15_000) {
    try {
        until(timeout) { count(text) > 0 }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen has: " + shown(), e)
    }
}

fun ComposeTestRule.shown() = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
    generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
}.flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString(" | ")

fun ComposeTestRule.type(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(value)

/** Taps the first node with this text, scrolling a lazy list to it first where it is not composed yet. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    settle()
    reveal(text, substring)
    onAllNodes(hasText(text, substring = substring))[0].also { runCatching { it.performScrollTo() } }.performClick()
}

/** Waits (up to 15 s) until no spinner shows, so that a tap is not lost while the app is busy. */
fun ComposeTestRule.settle() = runCatching { until { !busy() } }

/** Whether a spinner shows. */
fun ComposeTestRule.busy() = onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

/** Waits until a node with this text exists, scrolling lazy lists to it where it is not composed yet. */
fun ComposeTestRule.reveal(text: String, substring: Boolean = true) = until {
    if (count(text, substring) == 0) onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
        runCatching { onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring = substring)) }
    }
    count(text, substring) > 0
}

/** Signs in from MerakliLogin, as a user does. */
fun ComposeTestRule.signIn(email: String, password: String = PASSWORD) {
    await("E-posta")
    type("E-posta", email)
    type("Şifre", password)
    tap("Meraklı’ya giriş yap", substring = true)
}

/**
 * AndroidViewModelFactory keeps the first Application in a static field, and Robolectric makes a new
 * Application for each test: without this reset a test's view models would use an earlier test's one.
 */
class FreshApp : TestWatcher() {
    override fun starting(description: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        StubServer.reset()
    }
}

/** The requests the server replacement received for this method and path, oldest first. */
fun requests(method: String, path: String) = StubServer.requests().let { all ->
    (0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("method") == method && it.optString("path") == path }
}

/** The body of the last such request. */
fun lastBody(method: String, path: String) = requests(method, path).last().getJSONObject("body")
