/*
 * Keeps a foreground service running while a user is signed in and turns incoming chat messages
 * into system notifications. On creation it registers two notification channels, enters the
 * foreground with a low-priority ongoing notification, and starts collecting
 * ChatRepository.incoming. That collection lasts until onDestroy cancels the scope. A message is
 * shown unless the app is visible and its channel is the one currently open, with both values read
 * from ChatRepository at the moment the message arrives. Message notifications use the channel
 * id's hash as their id, so a newer message in a channel replaces the earlier notification for
 * that channel.
 */
package ru.belmevik.cbs.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.belmevik.cbs.chat.data.ChatRepository

/**
 * Фоновый сервис чата.
 * Работает как foreground-сервис и показывает уведомления о входящих
 * сообщениях, кроме сообщений открытого сейчас чата при видимом приложении.
 */
class ChatService : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope. Main.immediate runs the
     * collection on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels()
        startForeground(FOREGROUND_ID, buildForegroundNotification())

        scope.launch {
            ChatRepository.incoming.collect { msg ->
                if (!(ChatRepository.appVisible.value && msg.channelId == ChatRepository.activeChannelId.value)) {
                    showMessageNotification(msg.senderName, msg.text, msg.originalName, msg.channelId)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service launched through startForegroundService must call startForeground promptly, so
        // it is repeated on every start request. START_STICKY asks the system to recreate the
        // service after the process is killed.
        startForeground(FOREGROUND_ID, buildForegroundNotification())
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Creating a channel whose id already exists only updates its name and description. Running
     * this on every onCreate therefore keeps any importance the user has changed.
     */
    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        val serviceChannel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            getString(R.string.service_channel_name),
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = getString(R.string.service_channel_description)
            setShowBadge(false)
        }
        val messageChannel = NotificationChannel(
            MESSAGE_CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = getString(R.string.notification_channel_description)
        }
        nm.createNotificationChannel(serviceChannel)
        nm.createNotificationChannel(messageChannel)
    }

    private fun buildForegroundNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 and a plain launch intent simply bring the app forward. Unlike message
        // notifications, this intent carries no channel extra.
        val pending = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Соединение с сервером чата")
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentIntent(pending)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    private fun showMessageNotification(
        sender: String,
        text: String,
        fileName: String?,
        channelId: String,
    ) {
        // A file name takes priority over text. Example: fileName "a.pdf" with text "hi" gives
        // "Файл: a.pdf". A blank file name with blank text falls back to the generic line.
        val body = when {
            !fileName.isNullOrBlank() -> "Файл: $fileName"
            text.isNotBlank() -> text
            else -> "Новое сообщение"
        }
        // PendingIntent matching ignores extras, so without a per-channel request code every
        // channel would reuse the first PendingIntent and its old channel id. Two ids with the
        // same hash still share one.
        val requestCode = channelId.hashCode()
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra(EXTRA_CHANNEL_ID, channelId)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
            .setContentTitle(sender)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Any exception from posting is dropped, so one failed notification does not end the
        // collecting coroutine and stop later notifications.
        runCatching {
            NotificationManagerCompat.from(this).notify(channelId.hashCode(), notification)
        }
    }

    companion object {
        private const val SERVICE_CHANNEL_ID = "cbs_service"
        private const val MESSAGE_CHANNEL_ID = "cbs_messages"
        private const val FOREGROUND_ID = 1001
        /**
         * MainActivity reads this key in onCreate and onNewIntent to open the tapped channel.
         */
        const val EXTRA_CHANNEL_ID = "channelId"
    }
}
