/*
 * UI tests for sharing and opening files. share taps the attach button, then uses Robolectric
 * shadows to answer the activity's ACTION_GET_CONTENT request with a chosen Uri. report writes the
 * test byte array to a file in the cache directory. FileShareTest checks that an unreadable Uri
 * sends nothing while a real file reaches the other member with its name, type and size.
 * FileOpenTest checks that tapping the file starts a view intent whose URL serves the same bytes.
 */
package ru.belmevik.cbs.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.belmevik.cbs.chat.data.ChatRepository

/** 12 KB and a little more, so that the message shows "12 КБ". */
private val bytes = ByteArray(12 * 1024 + 300) { (it % 251).toByte() }

abstract class FileTest : SignedInTest() {
    /** The paperclip, then the host's part: the picker answers with [uri]. */
    fun share(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        // "Файл" is the attach button's content description, so share works only while a channel
        // is open.
        rule.onNodeWithContentDescription("Файл").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // Passing RESULT_OK with the Uri as the data is how the picker's answer reaches the
            // activity.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    fun report(): Uri {
        val dir = ApplicationProvider.getApplicationContext<ChatApp>().cacheDir
        // Each call overwrites the same file. 12 × 1024 + 300 = 12588 bytes, which the message
        // must show as "12 КБ".
        return Uri.fromFile(File(dir, "отчёт.pdf").apply { writeBytes(bytes) })
    }
}

@RunWith(AndroidJUnit4::class)
class FileShareTest : FileTest() {
    @Test fun pickedFileIsUploadedAndAnnounced() {
        val scenario = launchAgainst(server)
        rule.signIn()
        petrov().use { petrov ->
            rule.onNodeWithText("Общий").performClick()
            // The missing path is shared first, and its failure must not send any message.
            share(scenario, Uri.fromFile(File("/nonexistent/missing.txt")))
            share(scenario, report())
            rule.waitForText("отчёт.pdf")
            rule.onNodeWithText("12 КБ").assertExists()
            // The first file message that the member gets is the readable one: the missing file shared nothing.
            val message = petrov.await("message:new")
            assertEquals("file", message.getString("type"))
            assertEquals("отчёт.pdf", message.getString("originalName"))
            assertEquals(bytes.size.toLong(), message.getLong("size"))
        }
    }
}

@RunWith(AndroidJUnit4::class)
class FileOpenTest : FileTest() {
    @Test fun tapOnFileViewsItsBytes() {
        val scenario = launchAgainst(server)
        rule.signIn()
        rule.onNodeWithText("Общий").performClick()
        share(scenario, report())
        rule.waitForText("отчёт.pdf")
        rule.onNodeWithText("отчёт.pdf").performClick()
        // single throws if the open channel holds anything but exactly one file message.
        val fileId = ChatRepository.messages.value.single { it.isFile }.fileId!!
        // generateSequence keeps taking started activities until one has ACTION_VIEW. If the queue
        // runs out first, the sequence ends and first throws.
        val view = generateSequence { shadowOf(ApplicationProvider.getApplicationContext<ChatApp>()).nextStartedActivity }
            .first { it.action == Intent.ACTION_VIEW }
        assertEquals(ChatRepository.fileUrl(fileId), view.dataString)
        // The view URL is fetched with no Authorization header and must return exactly the
        // uploaded bytes.
        val fetched = OkHttpClient().newCall(Request.Builder().url(view.dataString!!).build()).execute()
        assertArrayEquals(bytes, fetched.body!!.bytes())
    }
}
