package ru.belmevik.cbs.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.belmevik.cbs.chat.data.ChatRepository
import ru.belmevik.cbs.chat.ui.CbsTheme

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so a value set in onNewIntent recomposes CbsApp.
     */
    private val pendingChannelId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        pendingChannelId.value = intent?.getStringExtra(ChatService.EXTRA_CHANNEL_ID)
        setContent {
            val fontSize by ChatRepository.fontSizePx.collectAsStateWithLifecycle()
            CbsTheme {
                val textSize = with(LocalDensity.current) { fontSize.toSp() }
                ProvideTextStyle(LocalTextStyle.current.copy(fontSize = textSize)) {
                    CbsApp(
                        openChannelId = pendingChannelId.value,
                        onOpenChannelConsumed = { pendingChannelId.value = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With SINGLE_TOP, a tap on a notification reaches a running activity here, not in
        // onCreate. Without the extra the value is null.
        pendingChannelId.value = intent.getStringExtra(ChatService.EXTRA_CHANNEL_ID)
    }

    override fun onStart() {
        super.onStart()
        // ChatService reads this flag to suppress notifications for the open chat while the app is
        // visible.
        ChatRepository.setAppVisible(true)
    }

    override fun onStop() {
        ChatRepository.setAppVisible(false)
        super.onStop()
    }
}
