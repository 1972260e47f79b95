/*
 * Hosts the whole Compose UI in one activity and picks the screen from ChatRepository state plus a
 * few local flags. MainActivity passes a channel id from a tapped notification into CbsApp. It
 * also reports foreground visibility to the repository, which ChatService uses to hold back
 * notifications for the open chat. CbsApp restores the session behind a splash and shows login
 * while no user exists. Once a user appears, it starts ChatService and checks notification
 * permission. Screens are chosen in a fixed order: splash, login, open channel, settings,
 * colleague picker, then the channel list.
 */
package ru.belmevik.cbs.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.belmevik.cbs.chat.data.ApiResult
import ru.belmevik.cbs.chat.data.ChatRepository
import ru.belmevik.cbs.chat.ui.CbsTheme
import ru.belmevik.cbs.chat.ui.ChatListScreen
import ru.belmevik.cbs.chat.ui.ChatScreen
import ru.belmevik.cbs.chat.ui.ColleaguesScreen
import ru.belmevik.cbs.chat.ui.LoginScreen
import ru.belmevik.cbs.chat.ui.SettingsScreen
import ru.belmevik.cbs.chat.ui.cbsBackground
import ru.belmevik.cbs.chat.ui.cbsText

class MainActivity : ComponentActivity() {

    /**
     * Holding the id as Compose state makes a value set in onNewIntent recompose CbsApp. It is
     * reset to null once consumed, so the same id does not reopen its channel on a later
     * channel-list change.
     */
    private val pendingChannelId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This is null on an ordinary launch and holds the channel id when the activity is created
        // from a message notification.
        pendingChannelId.value = intent?.getStringExtra(ChatService.EXTRA_CHANNEL_ID)
        setContent {
            // The repository's size in pixels becomes the base text style. toSp divides by density
            // and font scale, so 32 px at density 2.0 with scale 1.0 gives 16 sp.
            val fontSize by ChatRepository.fontSizePx.collectAsStateWithLifecycle()
            CbsTheme {
                val textSize = with(LocalDensity.current) { fontSize.toSp() }
                ProvideTextStyle(LocalTextStyle.current.copy(fontSize = textSize)) {
                    CbsApp(
                        initialChannelId = pendingChannelId.value,
                        onChannelConsumed = { pendingChannelId.value = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With SINGLE_TOP and CLEAR_TOP, a notification tap on a running activity arrives here
        // instead of creating a new instance. Replacing the id restarts the opening effect in
        // CbsApp.
        pendingChannelId.value = intent.getStringExtra(ChatService.EXTRA_CHANNEL_ID)
    }

    override fun onStart() {
        super.onStart()
        // Visibility is true only between onStart and onStop, so ChatService suppresses
        // notifications for the open channel only while the activity is on screen.
        ChatRepository.setAppVisible(true)
    }

    override fun onStop() {
        ChatRepository.setAppVisible(false)
        super.onStop()
    }
}

@Composable
fun CbsApp(initialChannelId: String?, onChannelConsumed: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starting as true shows the splash until restoreSession returns. This keeps a stored session
    // from briefly showing the login screen.
    var isRestoring by remember { mutableStateOf(true) }
    var isAuthenticating by remember { mutableStateOf(false) }
    // This holds only the latest error, whether it came from the repository's error flow, a failed
    // login or a failed direct chat.
    var errorText by remember { mutableStateOf<String?>(null) }

    val user by ChatRepository.user.collectAsStateWithLifecycle()
    val channels by ChatRepository.channels.collectAsStateWithLifecycle()
    val messages by ChatRepository.messages.collectAsStateWithLifecycle()
    val activeChannelId by ChatRepository.activeChannelId.collectAsStateWithLifecycle()
    val unread by ChatRepository.unread.collectAsStateWithLifecycle()
    val connection by ChatRepository.connection.collectAsStateWithLifecycle()
    val typingNames by ChatRepository.typingNames.collectAsStateWithLifecycle()
    val colleagues by ChatRepository.colleagues.collectAsStateWithLifecycle()
    val fontSizePx by ChatRepository.fontSizePx.collectAsStateWithLifecycle()
    var isChoosingColleague by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    // changeServer alone recomposes nothing, so the address shown is kept here and set after it.
    var serverUrl by remember { mutableStateOf(ChatRepository.serverUrl) }

    // GetContent returns null when picking is cancelled, and then nothing is shared.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { ChatRepository.shareFile(uri) }
    }

    // The Unit key runs this once when CbsApp enters composition, not on later recompositions.
    LaunchedEffect(Unit) {
        ChatRepository.restoreSession()
        isRestoring = false
    }
    LaunchedEffect(Unit) {
        // Each new error replaces the previous text. Collection lasts as long as CbsApp stays
        // composed.
        ChatRepository.errors.collect { errorText = it }
    }
    // Keying on the boolean reruns this only when sign-in state flips. A new user object with the
    // same null state does not restart the service or re-check permission.
    LaunchedEffect(user != null) {
        if (user != null) {
            ContextCompat.startForegroundService(context, Intent(context, ChatService::class.java))
            requestNotifications(context)
        }
    }
    // Keyed on the incoming id and the channel list, so an id that arrives before its channel is
    // loaded (a start from a notification) opens once the channel is there, and is consumed then.
    LaunchedEffect(initialChannelId, channels) {
        val id = initialChannelId ?: return@LaunchedEffect
        // If the channel never appears in the list, the id stays pending and no channel is opened.
        if (channels.any { it.id == id }) {
            ChatRepository.openChannel(id)
            onChannelConsumed()
        }
    }

    // This is null when no channel is open, and also when the active id names a channel missing
    // from the list. In both cases the other screens are shown.
    val activeChannel = channels.firstOrNull { it.id == activeChannelId }

    BackHandler(enabled = activeChannelId != null) { ChatRepository.closeChannel() }
    // The activeChannelId == null checks keep these handlers from competing with the one above
    // that closes a channel.
    BackHandler(enabled = isChoosingColleague && activeChannelId == null) { isChoosingColleague = false }
    BackHandler(enabled = showSettings && activeChannelId == null) { showSettings = false }

    when {
        isRestoring -> SplashScreen()
        user == null -> LoginScreen(
            serverUrl = serverUrl,
            isAuthenticating = isAuthenticating,
            errorText = errorText,
            onLogin = { login, password ->
                isAuthenticating = true
                errorText = null
                scope.launch {
                    // Success only clears the spinner. The login screen stays until
                    // ChatRepository.user emits a non-null user.
                    when (val result = ChatRepository.login(login, password)) {
                        is ApiResult.Success -> isAuthenticating = false
                        is ApiResult.Failure -> {
                            errorText = result.message
                            isAuthenticating = false
                        }
                    }
                }
            },
            onServerChange = { url ->
                ChatRepository.changeServer(url)
                serverUrl = ChatRepository.serverUrl
                errorText = null
            },
        )

        // An open channel covers the settings and picker screens without clearing their flags.
        // After the channel closes, whichever of those was set appears again.
        activeChannel != null -> ChatScreen(
            channel = activeChannel,
            messages = messages,
            currentUserId = user?.id,
            typingNames = typingNames,
            onBack = { ChatRepository.closeChannel() },
            onSend = { text -> ChatRepository.sendMessage(text) },
            onTyping = { on -> ChatRepository.sendTyping(on) },
            onPickFile = { launcher.launch("*/*") },
            onOpenFile = { id ->
                runCatching {
                    // runCatching drops the exception thrown when no installed app can handle the
                    // file URL.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ChatRepository.fileUrl(id))))
                }
            },
        )

        showSettings -> SettingsScreen(
            fontSize = fontSizePx,
            onFontSizeChange = { px -> ChatRepository.setFontSizePx(px) },
            serverUrl = serverUrl,
            onServerChange = { url ->
                ChatRepository.changeServer(url)
                serverUrl = ChatRepository.serverUrl
            },
            onBack = { showSettings = false },
        )

        isChoosingColleague -> ColleaguesScreen(
            colleagues = colleagues,
            currentUserId = user?.id,
            onBack = { isChoosingColleague = false },
            onPick = { colleague ->
                scope.launch {
                    // On failure the picker stays open and only errorText changes.
                    when (val result = ChatRepository.openDirect(colleague.id)) {
                        is ApiResult.Success -> isChoosingColleague = false
                        is ApiResult.Failure -> errorText = result.message
                    }
                }
            },
        )

        else -> ChatListScreen(
            channels = channels,
            unread = unread,
            connection = connection,
            user = user,
            onOpenChannel = { channel -> ChatRepository.openChannel(channel.id) },
            onStartChat = {
                isChoosingColleague = true
                scope.launch { ChatRepository.loadColleagues() }
            },
            onSettings = { showSettings = true },
            onLogout = { ChatRepository.logout() },
            onRefresh = { scope.launch { ChatRepository.loadChannels() } },
        )
    }
}

/**
 * This is shown only while restoreSession is still running.
 */
@Composable
private fun SplashScreen() {
    Box(
        Modifier
            .fillMaxSize()
            .background(cbsBackground)
            .systemBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Text("Чат ЦБС", color = cbsText, fontSize = 20.sp)
    }
}

private fun requestNotifications(context: Context) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, no grant is needed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) {
        // Rather than a runtime permission dialog, this opens the app's notification settings
        // page. It does so each time a user appears without the grant, and a missing settings
        // screen is ignored.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        }
    }
}
