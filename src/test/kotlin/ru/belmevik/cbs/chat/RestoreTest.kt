/*
 * Tests starting the app from a stored session. startWithStoredSession writes the server URL, the
 * token and the user JSON into the "cbs_chat" preferences. It then clears ChatRepository's static
 * store field by reflection, reruns ChatApp.onCreate and launches MainActivity. The tests cover
 * three cases: a valid token opens the channel list, a notification extra opens its channel, and
 * an unknown token is cleared and the login screen shows.
 */
package ru.belmevik.cbs.chat

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.belmevik.cbs.chat.data.ChatRepository

@RunWith(AndroidJUnit4::class)
class RestoreTest : StubTest() {
    /**
     * Leaves the session that an earlier run stored, then starts as a new process would: ChatApp's
     * onCreate with a ChatRepository that has read nothing yet, then MainActivity with [extras].
     */
    private fun startWithStoredSession(token: String, extras: Intent = Intent()) {
        val app = ApplicationProvider.getApplicationContext<ChatApp>()
        val user = JSONObject().put("id", "u1").put("username", "ivanova")
            .put("displayName", "Анна Иванова").put("role", "admin")
        app.getSharedPreferences("cbs_chat", Context.MODE_PRIVATE).edit().putString("server_url", server.url)
            .putString("token", token).putString("user", user.toString()).commit()
        // set(null, null) works only on a static field. Nulling it makes the repository read the
        // preferences written above instead of any earlier state.
        ChatRepository::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        app.onCreate()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtras(extras))
    }

    @Test fun storedTokenOpensChannelList() {
        // A Member signs in only to obtain a valid token, and use closes that connection before
        // the app starts.
        startWithStoredSession(Member(server, "ivanova", "anna2024").use { it.token })
        rule.waitForText("Руководство")
        rule.onNodeWithText("Войти").assertDoesNotExist()
    }

    @Test fun notificationTapOnFreshStartOpensItsChannel() {
        val token = Member(server, "ivanova", "anna2024").use { it.token }
        // The channel id extra must take the fresh start straight to c3's header instead of the
        // channel list.
        startWithStoredSession(token, Intent().putExtra(ChatService.EXTRA_CHANNEL_ID, "c3"))
        rule.waitForText("2 участников · закрытый канал")
    }

    @Test fun rejectedTokenIsClearedAndLoginShows() {
        // The server does not know this token, so the app must drop it and fall back to login.
        startWithStoredSession("forgotten")
        rule.waitForText("Войти")
        assertNull(prefs.getString("token", null))
    }
}
