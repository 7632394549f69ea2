/*
 * Checks the signed-out paths of MainActivity against StubServer. It covers the first screen
 * together with the resources and notification channel present at start, sign-in for each role,
 * the validation and server errors of sign-in and registration, and sign-out. SessionRestoreTest
 * launches MainActivity itself under an empty compose rule, so a session written beforehand
 * through SessionStore or NativeApi is what the activity finds at start. In both classes, FreshApp
 * is the outer rule around the compose rule.
 */
package com.mimetro.app

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mimetro.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GUIDE jobs 1, 3, 4 and 5: start, sign in, register, sign out, through MainActivity and the server replacement. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun startShowsSignInWithChannelAndResources() {
        compose.await("Meraklı’ya giriş yap")
        // The application object must be of the app's own application class.
        assertTrue(app is MimeTroApplication)
        // The lesson channel must already exist right after start, before any notification is
        // posted.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("student_lessons_v1"))
        val r = app.resources
        // Each lookup by name must give the same id as the generated R constant, so the resources
        // are packaged under these names and types.
        assertEquals(R.layout.notification_study_expanded, r.getIdentifier("notification_study_expanded", "layout", app.packageName))
        assertEquals(R.drawable.study_editorial, r.getIdentifier("study_editorial", "drawable", app.packageName))
        assertEquals(R.id.notification_body, r.getIdentifier("notification_body", "id", app.packageName))
        assertEquals(R.color.study_notification_text, r.getIdentifier("study_notification_text", "color", app.packageName))
        assertEquals(R.xml.merakli_admin, r.getIdentifier("merakli_admin", "xml", app.packageName))
        assertEquals(R.style.AppTheme, r.getIdentifier("AppTheme", "style", app.packageName))
    }

    @Test fun studentLandsOnMerakli() {
        compose.signIn("ogrenci@mimetro.example")
        compose.await("Dersi bitirdim")
        // A successful sign-in leaves a session in SessionStore.
        assertNotNull(SessionStore(app).read())
    }

    @Test fun teacherLandsOnDashboard() {
        compose.signIn("ogretmen@mimetro.example")
        compose.await("Murat")
        compose.await("Keşfet")
    }

    @Test fun wrongPasswordShowsServerErrorAndEmptyFieldsKeepButtonOff() {
        compose.await("E-posta")
        val button = compose.onNode(hasText("Meraklı’ya giriş yap", substring = true))
        // The button stays off with no field filled and with only the email filled. It turns on
        // once a password is typed as well, even a wrong one.
        button.assertIsNotEnabled()
        compose.type("E-posta", "veli@mimetro.example")
        button.assertIsNotEnabled()
        compose.type("Şifre", "yanlis")
        button.assertIsEnabled()
        compose.tap("Meraklı’ya giriş yap", substring = true)
        // The server's wrong-credentials message must be shown, and no session must be stored.
        compose.await("E-posta veya şifre hatalı.")
        assertNull(SessionStore(app).read())
    }

    @Test fun registerStudentSignsInAtOnce() {
        compose.tap("Hesabın yok mu?", substring = true)
        compose.await("Keşfe katıl.")
        val button = compose.onNode(hasText("Hesabı oluştur"))
        compose.type("Ad soyad", "Deniz Ak")
        compose.type("E-posta", "deniz@")
        compose.type("Şifre, en az 8", "kisa")
        // The first entries leave the address without a domain part and the password at four
        // characters, so the button stays off until the fields are typed into again.
        button.assertIsNotEnabled()
        compose.type("E-posta", "mimetro.example")
        compose.type("Şifre, en az 8", "1234")
        button.assertIsEnabled()
        // Registration must sign in directly and land on the student screen.
        compose.tap("Hesabı oluştur")
        compose.await("Dersi bitirdim")
    }

    @Test fun registerWithTakenEmailShowsServerError() {
        compose.tap("Hesabın yok mu?", substring = true)
        compose.type("Ad soyad", "İkinci Ada")
        compose.type("E-posta", "ogrenci@mimetro.example")
        compose.type("Şifre, en az 8", PASSWORD)
        compose.tap("Hesabı oluştur")
        // An address already in use must bring the server's message, with the registration form
        // still open.
        compose.await("Bu e-posta adresiyle kayıtlı bir hesap var.")
        assertTrue(compose.count("Keşfe katıl.") > 0)
    }

    @Test fun signOutDropsSessionOnBothSides() {
        compose.signIn("ogretmen@mimetro.example")
        compose.await("Profil")
        compose.tap("Profil")
        compose.tap("Çıkış yap")
        compose.await("Meraklı’ya giriş yap")
        // Sign-out must clear the local session and send exactly one POST /auth/logout.
        assertNull(SessionStore(app).read())
        assertEquals(1, requests("POST", "/auth/logout").size)
    }
}

/** GUIDE job 2: a stored session is restored; a dead one offers retry and reset. */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun storedSessionOpensHome() {
        // Logging in through a NativeApi given a SessionStore stores the session before the
        // activity is launched.
        NativeApi(SessionStore(app)).login("ogretmen@mimetro.example", PASSWORD)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await("Keşfet")
        }
    }

    @Test fun deadSessionOffersRetryAndReset() {
        // A 64-character token is written directly, not obtained through a login. The activity
        // must then offer retry and reset.
        SessionStore(app).write("ab".repeat(32))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await("Tekrar dene")
            compose.await("Oturumu sıfırla")
            compose.tap("Oturumu sıfırla")
            compose.await("Meraklı’ya giriş yap")
            // Reset must also delete the stored session, not only return to the sign-in screen.
            assertFalse(NativeApi(SessionStore(app)).hasSession())
        }
    }
}
