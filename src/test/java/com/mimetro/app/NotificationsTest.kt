/*
 * Drives the push-notification paths of the app under Robolectric: signing in through
 * MainActivity, passing RemoteMessage objects straight to StudyMessagingService, and launching
 * MainActivity from intents built by StudyNotificationPresentation. Posted notifications are read
 * back from the shadow NotificationManager through the shown property, and StubServer exposes the
 * push tokens the app registered. FreshApp is the outer rule, so it wraps the compose rule. The
 * first test replaces the JVM-wide ProxySelector while it runs and puts the old one back after the
 * scenario closes. Each tap case stores a session before launching, so the activity starts signed
 * in.
 */
package com.mimetro.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.mimetro.stub.StubServer
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** GUIDE job 23: push registration, incoming messages, polling and the tapped notification. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, not a stored value: every read queries the shadow NotificationManager again, so a
     * check made after sign-out sees only the notifications present at that moment.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Granted before every test so that posting is not refused for lack of the runtime permission.
     */
    @Before fun permit() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test fun signInRegistersTokenPollsOnceAndSignOutClears() {
        // Each polling request notes whether it left from the main thread (a device refuses that).
        val fromMain = mutableListOf<Boolean>()
        // The previous default is kept for two uses: every lookup is delegated to it, and it is
        // restored at the end of the test.
        val proxies = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Each lookup is delegated to the previous selector. Only for URIs containing
            // table=notifications, the selector also records whether the calling thread is the
            // main looper's thread, so polling requests leave entries in fromMain.
            override fun select(uri: URI) = proxies.select(uri).also { if ("table=notifications" in "$uri") fromMain += Looper.getMainLooper().isCurrentThread }
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = proxies.connectFailed(uri, address, error)
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signIn("veli@mimetro.example")
            // Sign-in must register exactly one push token and show exactly two notifications, the
            // ones named by the title set below, before the test goes on.
            compose.until { StubServer.pushTokens().length() == 1 && shown.size == 2 }
            assertEquals("u-veli", StubServer.pushTokens().getJSONObject(0).getString("user_id"))
            assertEquals(setOf("Ada Yılmaz Matematik dersine başladı", "Ada Yılmaz için yeni ödev"),
                shown.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
            // Polling again by hand with the same account must not add a notification. The count
            // stays at 2, so items already shown are not posted a second time.
            runBlocking { StudyNotifications.poll(app, Account("u-veli", "Elif", "veli@mimetro.example", "veli", "")) }
            assertEquals(2, shown.size)
            // distinct() collapses the entries, so listOf(false) holds only if at least one
            // polling request was recorded and none of them left from the main thread.
            assertEquals(listOf(false), fromMain.distinct())
            compose.tap("Hesabım")
            compose.tap("Çıkış yap")
            compose.await("Meraklı’ya giriş yap")
            // Signing out through the profile tab must remove every notification the app had
            // shown.
            assertEquals(0, shown.size)
        }
        ProxySelector.setDefault(proxies)
    }

    @Test fun pushMessageIsShownWithItsLayoutsAndOneWithoutIdIsDropped() {
        // The account is bound before the service is built and any message arrives.
        StudyNotifications.bind(app, Account("u-veli", "Elif", "veli@mimetro.example", "veli", ""))
        val service = Robolectric.buildService(StudyMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("id" to "n1", "kind" to "homework_assigned", "student_name" to "Ada", "subject" to "Fen", "topic" to "Basınç", "body" to "Yeni ödev")))
        // This message has no id. shown.single() below fails if it produced a second notification.
        service.onMessageReceived(RemoteMessage(mapOf("kind" to "start", "student_name" to "Ada")))
        val notification = shown.single()
        // The title is built from student_name, and the text joins subject and topic with a middle
        // dot, as the data map above supplies them.
        assertEquals("Ada için yeni ödev", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Fen · Basınç", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Ödevi gör", notification.actions.single().title)
        // The compact and expanded custom layouts are read back through contentView and
        // bigContentView. The channel is the same one SignInTest finds registered at start.
        assertEquals(R.layout.notification_study_compact, notification.contentView.layoutId)
        assertEquals(R.layout.notification_study_expanded, notification.bigContentView.layoutId)
        assertEquals("student_lessons_v1", notification.channelId)
    }

    @Test fun tapRoutesOnceSignedIn() {
        // The homework row is looked up with a separate NativeApi login so that its server id can
        // go into the tap data. If no seeded row has this title, first throws.
        val homework = NativeApi().apply { login("veli@mimetro.example", PASSWORD) }
            .request("/mobile/records?table=homework").optJSONArray("data").rows().first { it.text("title") == "Basınç deney raporu" }
        // Stores a session for the given account through SessionStore, launches MainActivity with
        // the tapped-notification intent and reads NativeModel from the activity. It then waits
        // until an account is loaded, nothing is busy and check accepts the state. With recreate
        // set, it moves to the profile tab, recreates the activity and requires the tab to stay on
        // profile, so an already handled tap is not routed again.
        fun tapped(email: String, data: Map<String, String>, recreate: Boolean = false, check: (NativeState) -> Boolean) {
            NativeApi(SessionStore(app)).login(email, PASSWORD)
            ActivityScenario.launch<MainActivity>(StudyNotificationPresentation.intent(app, "n1", data)).use { scenario ->
                lateinit var model: NativeModel
                scenario.onActivity { model = ViewModelProvider(it)[NativeModel::class.java] }
                compose.until { model.state.value.account != null && !model.state.value.busy && check(model.state.value) }
                // return@use leaves only the use block; the scenario is still closed by use.
                if (!recreate) return@use
                // The user moves on, then the activity is recreated (rotation): the handled tap is not read again.
                model.load("profile"); compose.until { model.state.value.tab == "profile" && !model.state.value.busy }
                scenario.recreate(); compose.settle()
                compose.until { !model.state.value.busy }; assertEquals("profile", model.state.value.tab)
            }
        }
        // A parent's homework tap must open the homework tab with that homework selected.
        tapped("veli@mimetro.example", mapOf("kind" to "homework_assigned", "homework_id" to homework.text("id"), "recipient_id" to "u-veli")) {
            it.tab == "homework" && it.selected?.text("title") == "Basınç deney raporu"
        }
        // A parent's start tap must select the student given by student_id.
        tapped("veli@mimetro.example", mapOf("kind" to "start", "student_id" to "u-ogrenci", "recipient_id" to "u-veli")) {
            it.selected?.optJSONObject("student")?.text("id") == "u-ogrenci"
        }
        // Signed in as the student and with no recipient_id, the start tap must end on the
        // notifications tab. This is the case that also runs the recreate check.
        tapped("ogrenci@mimetro.example", mapOf("kind" to "start", "student_id" to "u-ogrenci"), recreate = true) { it.tab == "notifications" }
        // The recipient_id here differs from the signed-in parent's id. The check therefore
        // expects the home tab with a filled dashboard instead of the homework.
        tapped("veli@mimetro.example", mapOf("kind" to "homework_assigned", "homework_id" to homework.text("id"), "recipient_id" to "u-admin")) {
            it.tab == "home" && it.dashboard.isNotEmpty()
        }
        compose.waitForIdle()
    }
}
