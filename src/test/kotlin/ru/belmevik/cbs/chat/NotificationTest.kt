/*
 * Tests the notifications that ChatService posts. The test grants POST_NOTIFICATIONS and signs in.
 * It takes the service start request the app issued, builds the service with Robolectric and then
 * has a second member post to several channels. A notification is looked up by the channel id's
 * hashCode as its id, and its text is read from EXTRA_TEXT. The test checks that the open channel
 * gives no notification while the activity is resumed but does after it stops, and that replaying
 * a notification's intent opens its channel.
 */
package ru.belmevik.cbs.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationTest : SignedInTest() {
    private val app get() = ApplicationProvider.getApplicationContext<ChatApp>()
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /**
     * The notification id is channelId.hashCode(), so each channel has one fixed id and a newer
     * message in it replaces the older notification.
     */
    private fun notificationFor(channelId: String): Notification? =
        manager.activeNotifications.firstOrNull { it.id == channelId.hashCode() }?.notification

    private fun awaitNotification(channelId: String, text: String): Notification {
        // The service collects on the main looper, which the compose rule does not run while it waits.
        rule.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); notificationFor(channelId)?.extras?.getString(Notification.EXTRA_TEXT) == text }
        return notificationFor(channelId)!!
    }

    @Test fun serviceNotifiesOutsideOpenChatAndTapOpensChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = launchAgainst(server)
        rule.signIn()
        // The host's part: start the service that the app asked for.
        val request = shadowOf(app).nextStartedService
        assertEquals(ChatService::class.java.name, request.component!!.className)
        // startCommand(0, 1) passes flags 0 and start id 1. The service must then have gone to the
        // foreground with a notification.
        val service = Robolectric.buildService(ChatService::class.java, request).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        petrov().use { petrov ->
            rule.onNodeWithText("Общий").performClick()
            petrov.say("c2", "Планёрка в 10")
            // The user has c1 open, so a message in c2 raises a notification titled with the
            // sender's name.
            val notification = awaitNotification("c2", "Планёрка в 10")
            assertEquals("Пётр Петров", notification.extras.getString(Notification.EXTRA_TITLE))
            petrov.shareFile("c3", "план.docx", byteArrayOf(1, 2, 3))
            // A file message is notified as "Файл: " followed by the file name.
            awaitNotification("c3", "Файл: план.docx")
            petrov.say("c1", "Все здесь?")
            rule.waitForText("Все здесь?")
            rule.waitForIdle()
            // A message in the open channel gives no notification while the activity is resumed.
            assertNull(notificationFor("c1"))
            // Moving to CREATED stops the activity, so the same channel now notifies.
            scenario.moveToState(Lifecycle.State.CREATED)
            petrov.say("c1", "Ответьте, пожалуйста")
            awaitNotification("c1", "Ответьте, пожалуйста")
            scenario.moveToState(Lifecycle.State.RESUMED)
            // Replaying the saved intent of the earlier c2 notification as a new intent must open
            // c2 ("Методисты") with its message.
            scenario.onActivity { activity ->
                InstrumentationRegistry.getInstrumentation()
                    .callActivityOnNewIntent(activity, shadowOf(notification.contentIntent).savedIntent)
            }
            rule.waitForText("Методисты")
            rule.onNodeWithText("Планёрка в 10").assertExists()
        }
    }
}
