/*
 * UI tests of the signed-in flows: the channel list, opening channels, loading history, sending,
 * typing, edits and deletions, and direct chats. Each class extends SignedInTest, whose start()
 * launches the app against the test server and signs in. Most tests open a second Member
 * connection through petrov() and act as that user with say, emit and post. await reads what that
 * member receives. The tests check results both in the Compose tree and in the member's events.
 */
package ru.belmevik.cbs.chat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Ivanova signed in through the login screen, on the channel list. */
abstract class SignedInTest : StubTest() {
    /**
     * Every test calls this first, so its later steps begin on the channel list.
     */
    fun start() {
        launchAgainst(server)
        rule.signIn()
    }

    /**
     * Each call opens a new member connection, so callers wrap it in use to close it at the end of
     * the block.
     */
    fun petrov() = Member(server, "petrov", "petr2024")
}

@RunWith(AndroidJUnit4::class)
class ChannelListTest : SignedInTest() {
    @Test fun listShowsChannelsUserStateAndUnread() {
        start()
        rule.onNodeWithText("Новости и объявления").assertExists()
        rule.onNodeWithText("Методический отдел").assertExists()
        rule.onNodeWithText("Закрытый канал").assertExists()
        rule.waitForText("администратор · в сети")
        petrov().use { petrov ->
            petrov.post("/api/direct", JSONObject().put("userId", "u1"))
            rule.onNodeWithContentDescription("Обновить").performClick()
            rule.waitForText("Пётр Петров")
            rule.onNodeWithText("@petrov").assertExists()
            petrov.say("c2", "Планёрка в 10")
            petrov.say("c2", "В актовом зале")
        }
        // Two messages in c2 produce the badge "2". Opening that channel ("Методисты") and going
        // back must clear the badge.
        rule.waitForText("2")
        rule.onNodeWithText("Методисты").performClick()
        rule.waitForText("В актовом зале")
        pressBack()
        rule.waitForText("Общий")
        rule.onNodeWithText("2").assertDoesNotExist()
    }
}

@RunWith(AndroidJUnit4::class)
class OpenChannelTest : SignedInTest() {
    @Test fun openShowsHistoryAndHeaderThenBack() {
        start()
        rule.onNodeWithText("Руководство").performClick()
        // The header of the private channel shows its member count and "закрытый канал". Both the
        // back arrow and system back are exercised here.
        rule.waitForText("2 участников · закрытый канал")
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Общий").performClick()
        rule.waitForText("Спасибо, всем привет.")
        rule.onNodeWithText("Добро пожаловать в общий чат!").assertExists()
        rule.onNodeWithText("3 участников").assertExists()
        pressBack()
        rule.waitForText("Руководство")
    }
}

@RunWith(AndroidJUnit4::class)
class HistoryLoadTest : SignedInTest() {
    @Test fun messageArrivingWhileHistoryLoadsStays() {
        start()
        // The three latches order the race: fetched fires once the proxy holds the real reply,
        // release lets it answer, and delivered fires once the reply has been written.
        val fetched = CountDownLatch(1)
        val release = CountDownLatch(1)
        val delivered = CountDownLatch(1)
        // Passes REST calls on to the stand-in, holding each reply back until [release].
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Each request is forwarded with its Authorization header and read in full, then held
            // until release. This keeps the app's history request pending while a live message
            // arrives.
            createContext("/") { exchange ->
                val request = Request.Builder().url(server.url + exchange.requestURI)
                    .header("Authorization", exchange.requestHeaders.getFirst("Authorization")).build()
                val body = OkHttpClient().newCall(request).execute().use { it.body!!.bytes() }
                fetched.countDown()
                release.await()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
                delivered.countDown()
            }
            // Inside apply the receiver is the HttpServer, so this is HttpServer.start() and not
            // the test's start(); it starts the proxy.
            start()
        }
        // The test relies on the app reading this stored address when it next loads history.
        // commit writes it synchronously before the channel is opened.
        prefs.edit().putString("server_url", "http://127.0.0.1:${proxy.address.port}").commit()
        petrov().use { petrov ->
            rule.onNodeWithText("Общий").performClick()
            // await with a timeout returns false instead of failing, and the test goes on either
            // way.
            fetched.await(TIMEOUT, TimeUnit.MILLISECONDS)
            petrov.say("c1", "Пока грузится история")
            rule.waitForText("Пока грузится история")
            release.countDown()
            delivered.await(TIMEOUT, TimeUnit.MILLISECONDS)
            // The sleep and waitForIdle give the late history reply time to be applied before the
            // checks that both the history and the live message are still shown.
            Thread.sleep(1000)
            rule.waitForIdle()
            rule.onNodeWithText("Спасибо, всем привет.").assertExists()
            rule.onNodeWithText("Пока грузится история").assertExists()
        }
        proxy.stop(0)
    }
}

@RunWith(AndroidJUnit4::class)
class SendTest : SignedInTest() {
    @Test fun sentTextReachesSenderAndMember() {
        start()
        petrov().use { petrov ->
            rule.onNodeWithText("Общий").performClick()
            // Whitespace-only input must keep send disabled. The next text is trimmed on send, so
            // "Отчёт готов" is what arrives.
            rule.onNode(hasSetTextAction()).performTextInput("   ")
            rule.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextReplacement("  Отчёт готов ")
            rule.onNodeWithContentDescription("Отправить").performClick()
            rule.waitForText("Отчёт готов")
            // The other member must receive the message with senderId "u1", the signed-in user's
            // id in these tests.
            assertEquals("u1", petrov.await("message:new") { it.getString("text") == "Отчёт готов" }.getString("senderId"))
            rule.waitForIdle()
            // Exactly one node and one event: the sender's own message must not be shown twice,
            // and the member must get it once.
            assertEquals(1, rule.onAllNodesWithText("Отчёт готов").fetchSemanticsNodes().size)
            assertEquals(1, petrov.events.count { it.first == "message:new" })
        }
    }
}

@RunWith(AndroidJUnit4::class)
class TypingTest : SignedInTest() {
    @Test fun typingGoesOutAndShowsInHeader() {
        start()
        petrov().use { petrov ->
            rule.onNodeWithText("Общий").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("Пишу")
            // Typing must send isTyping true with the sender's display name, and clearing the
            // field must send isTyping false.
            petrov.await("typing") { it.getBoolean("isTyping") && it.getString("displayName") == "Анна Иванова" }
            rule.onNode(hasSetTextAction()).performTextReplacement("")
            petrov.await("typing") { !it.getBoolean("isTyping") }
            val typing = JSONObject().put("channelId", "c1").put("isTyping", true)
            petrov.emit("typing", typing)
            rule.waitForText("Пётр Петров печатает…", substring = true)
            // JSONObject.put changes the object and returns it, so the same payload is sent again
            // with the flag set to false.
            petrov.emit("typing", typing.put("isTyping", false))
            rule.waitUntilGone("печатает…", substring = true)
        }
    }
}

@RunWith(AndroidJUnit4::class)
class EditDeleteTest : SignedInTest() {
    @Test fun membersEditsAndDeletionsShowAtOnce() {
        start()
        petrov().use { petrov ->
            rule.onNodeWithText("Общий").performClick()
            rule.waitForText("Спасибо, всем привет.")
            // say returns the created message, and its id is the target of the edit and delete
            // events below.
            val id = petrov.say("c1", "Встреча в 15:00").getString("id")
            rule.waitForText("Встреча в 15:00")
            petrov.emit("message:edit", JSONObject().put("messageId", id).put("text", "Встреча в 16:00"))
            rule.waitForText("Встреча в 16:00")
            rule.onNodeWithText("Встреча в 15:00").assertDoesNotExist()
            petrov.emit("message:delete", JSONObject().put("messageId", id))
            rule.waitUntilGone("Встреча в 16:00")
            // The older message still being present shows that the delete removed only its own
            // message.
            rule.onNodeWithText("Спасибо, всем привет.").assertExists()
        }
    }
}

@RunWith(AndroidJUnit4::class)
class DirectChatTest : SignedInTest() {
    @Test fun pickColleagueOpensDirectChat() {
        start()
        rule.onNodeWithContentDescription("Новый чат").performClick()
        rule.waitForText("Мария Сидорова")
        rule.onNodeWithText("Пётр Петров").assertExists()
        // The colleague list leaves out the signed-in user.
        rule.onNodeWithText("Анна Иванова").assertDoesNotExist()
        rule.onNodeWithText("Мария Сидорова").performClick()
        rule.waitForText("Личный чат")
        rule.onNodeWithText("Мария Сидорова").assertExists()
        pressBack()
        rule.waitForText("@sidorova")
        rule.onNodeWithContentDescription("Новый чат").performClick()
        rule.waitForText("Мария Сидорова")
        rule.onNodeWithText("Мария Сидорова").performClick()
        rule.waitForText("Личный чат")
        pressBack()
        rule.waitForText("@sidorova")
        // Picking the same colleague twice must not create a second direct chat, so the list has
        // one row for them.
        assertEquals(1, rule.onAllNodesWithText("Мария Сидорова").fetchSemanticsNodes().size)
    }
}
