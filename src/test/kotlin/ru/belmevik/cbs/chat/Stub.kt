package ru.belmevik.cbs.chat

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import ru.belmevik.cbs.chat.data.ChatRepository

/** The stand-in server of stubs/, started by a test class on a free port. */
class StubServer : AutoCloseable {
    private var process = start(0)
    val port = process.inputStream.bufferedReader().readLine()!!.substringAfterLast(':').trim().toInt()
    val url: String get() = "http://127.0.0.1:$port"

    /** Starts server.js; it prints "listening on 127.0.0.1:<port>" once it is ready. */
    private fun start(port: Int): Process = ProcessBuilder("node", "stubs/server.js")
        .redirectErrorStream(true)
        .apply { environment()["PORT"] = port.toString() }
        .start()

    /** A new server on the same port: its memory, the tokens too, starts over. */
    fun restart() {
        process.destroy()
        process.waitFor()
        process = start(port).apply { inputStream.bufferedReader().readLine() }
    }

    override fun close() {
        process.destroy()
    }
}

/** Another member of the chat, signed in as [username] with its own REST session and socket. */
class Member(private val server: StubServer, username: String, password: String) : AutoCloseable {
    lateinit var token: String
        private set
    val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val socket: Socket

    init {
        token = post("/api/auth/login", JSONObject().put("username", username).put("password", password)).getString("token")
        socket = IO.socket(server.url, IO.Options().apply { query = "token=$token" })
        for (event in listOf("message:new", "typing")) {
            socket.on(event) { args -> events += event to args[0] as JSONObject }
        }
        val connected = CountDownLatch(1)
        socket.once(Socket.EVENT_CONNECT) { connected.countDown() }
        socket.connect()
        connected.await(TIMEOUT, TimeUnit.MILLISECONDS)
    }

    /** A REST call with this member's token, once signed in. */
    fun post(path: String, payload: JSONObject): JSONObject =
        post(path, payload.toString().toRequestBody("application/json".toMediaType()))

    private fun post(path: String, body: RequestBody): JSONObject {
        val request = Request.Builder().url(server.url + path).post(body)
            .apply { if (::token.isInitialized) header("Authorization", "Bearer $token") }.build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Uploads a file to [channelId] and announces it, as the app does. */
    fun shareFile(channelId: String, name: String, content: ByteArray) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("channelId", channelId)
            .addFormDataPart("file", name, content.toRequestBody()).build()
        val fileId = post("/api/upload", body).getJSONObject("file").getString("id")
        emit("file:shared", JSONObject().put("channelId", channelId).put("fileId", fileId))
    }

    /** Sends [text] to [channelId] and waits for the server's message:new, which it returns. */
    fun say(channelId: String, text: String): JSONObject {
        emit("message:send", JSONObject().put("channelId", channelId).put("text", text))
        return await("message:new") { it.getString("text") == text }
    }

    fun await(event: String, test: (JSONObject) -> Boolean = { true }): JSONObject {
        val end = System.currentTimeMillis() + TIMEOUT
        while (System.currentTimeMillis() < end) {
            received(event, test)?.let { return it }
            Thread.sleep(20)
        }
        error("no $event")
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

val prefs: SharedPreferences
    get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cbs_chat", Context.MODE_PRIVATE)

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

/** Signs in as Анна Иванова through the login screen and waits for the channel list. */
fun ComposeTestRule.signIn() {
    waitForText("Войти")
    onNodeWithText("Логин").performTextInput("ivanova")
    onNodeWithText("Пароль").performTextInput("anna2024")
    onNodeWithText("Войти").performClick()
    waitForText("Общий")
}
