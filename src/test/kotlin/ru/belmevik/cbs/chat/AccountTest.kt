package ru.belmevik.cbs.chat

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.belmevik.cbs.chat.data.ChatRepository
import ru.belmevik.cbs.chat.data.ConnectionState

val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cbs_chat", Context.MODE_PRIVATE)

/** Each test class runs in a JVM of its own (surefire reuseForks=false), so ChatRepository starts anew. */
abstract class StubTest {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() {
            server = StubServer()
        }

        @AfterClass @JvmStatic fun stopServer() {
            server.close()
        }
    }
}

@RunWith(AndroidJUnit4::class)
class SignInTest : StubTest() {
    @Test fun signInChecksFieldsAndPassword() {
        launchAgainst(server)
        rule.waitForText("Войти")
        rule.onNodeWithText("Логин").performTextInput("ivanova")
        rule.onNodeWithText("Войти").assertIsNotEnabled()
        rule.onNodeWithText("Пароль").performTextInput("wrong")
        rule.onNodeWithText("Войти").performClick()
        rule.waitForText("Неверный логин или пароль")
        rule.onNodeWithText("Пароль").performTextReplacement("anna2024")
        rule.onNodeWithText("Войти").performClick()
        rule.waitForText("Руководство")
        rule.onNodeWithText("Анна Иванова").assertExists()
    }
}

@RunWith(AndroidJUnit4::class)
class ServerAddressTest : StubTest() {
    @Test fun newAddressIsNormalizedShownAndUsed() {
        ChatRepository.changeServer("http://127.0.0.1:1")
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("http://127.0.0.1:1")
        rule.onNodeWithText("Изменить сервер").performClick()
        rule.onNode(hasSetTextAction() and hasText("http://127.0.0.1:1")).performTextReplacement("  ${server.url}/ ")
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitForText(server.url)
        assertEquals(server.url, prefs.getString("server_url", null))
        rule.signIn()
    }
}

@RunWith(AndroidJUnit4::class)
class LogoutTest : StubTest() {
    @Test fun logoutEndsSession() {
        launchAgainst(server).use {
            rule.signIn()
            rule.waitUntil(TIMEOUT) { ChatRepository.connection.value == ConnectionState.ONLINE }
            rule.onNodeWithContentDescription("Выйти").performClick()
            rule.waitForText("Войти")
            assertEquals(ConnectionState.OFFLINE, ChatRepository.connection.value)
            assertNull(prefs.getString("token", null))
        }
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Войти")
    }
}

@RunWith(AndroidJUnit4::class)
class ExpiryTest : StubTest() {
    @Test fun unauthorizedSocketEndsSession() {
        launchAgainst(server)
        rule.signIn()
        rule.waitUntil(TIMEOUT) { ChatRepository.connection.value == ConnectionState.ONLINE }
        server.restart()
        rule.waitForText("Сессия истекла — войдите заново")
        rule.onNodeWithText("Войти").assertExists()
        assertNull(prefs.getString("token", null))
    }
}
