/*
 * UI tests for signing in, changing the server, logging out and session expiry. Each test runs
 * MainActivity against the test server from StubTest. The tests drive the screens by visible text
 * and content descriptions. They check ChatRepository's connection and unread flows and the stored
 * "server_url" and "token" preferences. ChatRepository is a single shared object, so
 * ServerAddressTest sets its server before launching the activity.
 */
package ru.belmevik.cbs.chat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.belmevik.cbs.chat.data.ChatRepository
import ru.belmevik.cbs.chat.data.ConnectionState

@RunWith(AndroidJUnit4::class)
class SignInTest : StubTest() {
    /**
     * The order matters: with only a login typed the button stays disabled; a wrong password shows
     * the error; replacing the password then signs in and shows the channel list and the user's
     * name.
     */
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
        // The repository is pointed at this address before launch, so the login screen first shows
        // it.
        ChatRepository.changeServer("http://127.0.0.1:1")
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("http://127.0.0.1:1")
        rule.onNodeWithText("Изменить сервер").performClick()
        // The new text has surrounding spaces and a trailing slash. The following wait and the
        // preference check expect exactly server.url, so saving must strip both, and signing in
        // afterwards shows that the new address is the one used.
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
        // use closes the scenario at the end of the block. The fresh launch after it checks that
        // the login screen comes back, meaning the logout outlasted the activity.
        launchAgainst(server).use {
            rule.signIn()
            rule.waitUntil(TIMEOUT) { ChatRepository.connection.value == ConnectionState.ONLINE }
            rule.onNodeWithContentDescription("Выйти").performClick()
            rule.waitForText("Войти")
            assertEquals(ConnectionState.OFFLINE, ChatRepository.connection.value)
            assertNull(prefs.getString("token", null))
            // With the socket closed, another member's message reaches nothing here.
            Member(server, "petrov", "petr2024").use { it.say("c1", "Кто здесь?") }
            // The unread map staying empty shows that a message sent after logout was not counted.
            assertEquals(emptyMap<String, Int>(), ChatRepository.unread.value)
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
        // Restarting the test server makes the old session unauthorized on the socket. The app
        // must then show the expiry message, return to login and drop the stored token.
        server.restart()
        rule.waitForText("Сессия истекла — войдите заново")
        rule.onNodeWithText("Войти").assertExists()
        assertNull(prefs.getString("token", null))
    }
}
