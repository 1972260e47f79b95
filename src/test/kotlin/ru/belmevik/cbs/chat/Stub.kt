package ru.belmevik.cbs.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.belmevik.cbs.chat.data.ChatRepository

/** The stand-in server of stubs/, started by a test class on a free port. */
class StubServer : AutoCloseable {
    private var process = start(0)
    val port: Int
    val url: String get() = "http://127.0.0.1:$port"

    init {
        port = process.second
    }

    private fun start(port: Int): Pair<Process, Int> {
        val process = ProcessBuilder("node", "stubs/server.js")
            .redirectErrorStream(true)
            .apply { environment()["PORT"] = port.toString() }
            .start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        return process to line.substringAfterLast(':').trim().toInt()
    }

    /** A new server on the same port: its memory, the tokens too, starts over. */
    fun restart() {
        process.first.destroy()
        process.first.waitFor()
        process = start(port)
    }

    override fun close() {
        process.first.destroy()
    }
}

/** Another member of the chat, signed in as [username] with its own REST session and socket. */
class Member(server: StubServer, username: String, password: String) : AutoCloseable {
    val token: String
    val id: String
    val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val socket: Socket

    init {
        val body = JSONObject().put("username", username).put("password", password).toString()
        val request = Request.Builder().url("${server.url}/api/auth/login")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val json = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
        token = json.getString("token")
        id = json.getJSONObject("user").getString("id")
        socket = IO.socket(server.url, IO.Options().apply { query = "token=$token" })
        for (event in listOf("message:new", "typing", "channel:state")) {
            socket.on(event) { args -> events += event to args[0] as JSONObject }
        }
        val connected = java.util.concurrent.CountDownLatch(1)
        socket.once(Socket.EVENT_CONNECT) { connected.countDown() }
        socket.connect()
        connected.await(10, java.util.concurrent.TimeUnit.SECONDS)
    }

    fun emit(event: String, payload: JSONObject) {
        socket.emit(event, payload)
    }

    fun received(event: String, test: (JSONObject) -> Boolean = { true }): JSONObject? =
        events.firstOrNull { it.first == event && test(it.second) }?.second

    override fun close() {
        socket.disconnect()
    }
}

const val TIMEOUT = 10_000L

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(TIMEOUT) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitUntilGone(text: String, substring: Boolean = false) =
    waitUntil(TIMEOUT) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

/** Points the app at [server] and starts MainActivity, as a user's tap on the launcher does. */
fun launchAgainst(server: StubServer): ActivityScenario<MainActivity> {
    ChatRepository.changeServer(server.url)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Signs in through the login screen and waits for the channel list. */
fun ComposeTestRule.signIn(username: String = "ivanova", password: String = "anna2024") {
    waitForText("Войти")
    onNodeWithText("Логин").performTextInput(username)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
    waitForText("Общий")
}
