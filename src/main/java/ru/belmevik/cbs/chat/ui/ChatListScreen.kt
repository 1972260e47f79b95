/*
 * Draws the chat list screen and the colleague picker in Compose, and both are built from the same
 * private TopBar, Action and ListRow pieces. ChatListScreen turns the connection state into a
 * status label and a dot color. It shows the user's name and role in the top bar with four action
 * buttons, and lists channels with an unread badge. ColleaguesScreen lists the colleagues other
 * than the current user. Neither screen keeps state of its own: all data arrives as parameters and
 * every tap leaves through a callback, so the caller owns navigation, refreshing and the unread
 * counts.
 */
package ru.belmevik.cbs.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.belmevik.cbs.chat.data.Channel
import ru.belmevik.cbs.chat.data.ChatUser
import ru.belmevik.cbs.chat.data.ConnectionState

@Composable
fun ChatListScreen(
    channels: List<Channel>,
    unread: Map<String, Int>,
    connection: ConnectionState,
    user: ChatUser?,
    onOpenChannel: (Channel) -> Unit,
    onStartChat: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The when covers each ConnectionState value without an else branch, so adding a state forces
    // a new case here. The pair is destructured into the status label and the color of the dot in
    // the top bar.
    val (connectionText, connectionColor) = when (connection) {
        ConnectionState.ONLINE -> "в сети" to cbsOk
        ConnectionState.CONNECTING -> "подключение…" to cbsMuted
        ConnectionState.OFFLINE -> "нет связи" to cbsDanger
    }
    Scaffold(
        topBar = {
            TopBar {
                // weight(1f) gives the name column all the width the action buttons leave, so a
                // long name ends in an ellipsis and does not push the buttons off the bar.
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    // With no user, orEmpty shows an empty line rather than the text "null".
                    Text(
                        user?.displayName.orEmpty(),
                        color = cbsText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(connectionColor))
                        Spacer(Modifier.width(6.dp))
                        // Role and connection text are joined by a middle dot, e.g. "администратор
                        // · в сети", which the channel list test waits for. With a null user the
                        // line starts with " · ".
                        Text("${user?.roleTitle.orEmpty()} · $connectionText", color = cbsDim, fontSize = 11.5.sp)
                    }
                }
                // These labels become the buttons' content descriptions, and the tests find the
                // buttons by them, so renaming a label breaks those lookups.
                Action(Icons.Filled.Add, "Новый чат", onStartChat)
                Action(Icons.Filled.Refresh, "Обновить", onRefresh)
                Action(Icons.Filled.Settings, "Настройки", onSettings)
                Action(Icons.AutoMirrored.Filled.Logout, "Выйти", onLogout)
            }
        },
        containerColor = cbsBackground,
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Keying rows by channel id keeps each row's identity when the list refreshes or
            // reorders. The ids must be unique, because LazyColumn rejects duplicate keys.
            items(channels, key = { it.id }) { channel ->
                ListRow(channel.title, channel.subtitle, onClick = { onOpenChannel(channel) }) {
                    // A channel missing from the map counts as 0, and only a count above 0 draws
                    // the badge, so zero or negative values leave the trailing slot empty.
                    val count = unread[channel.id] ?: 0
                    if (count > 0) {
                        Text(
                            count.toString(),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(cbsAccent)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ColleaguesScreen(
    colleagues: List<ChatUser>,
    currentUserId: String?,
    onBack: () -> Unit,
    onPick: (ChatUser) -> Unit,
) {
    Scaffold(
        topBar = {
            TopBar {
                Action(Icons.AutoMirrored.Filled.ArrowBack, "Назад", onBack)
                Text("Новый чат", color = cbsText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        },
        containerColor = cbsBackground,
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Filtering by id hides the signed-in user. With a null currentUserId no one is
            // filtered out, since every colleague id is compared against null.
            items(colleagues.filter { it.id != currentUserId }, key = { it.id }) { colleague ->
                ListRow(colleague.displayName, "@${colleague.username} · ${colleague.roleTitle}", onClick = { onPick(colleague) })
            }
        }
    }
}

@Composable
private fun TopBar(content: @Composable RowScope.() -> Unit) {
    // statusBarsPadding comes after background, so the panel color fills behind the status bar
    // while the icons and text sit below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cbsPanel)
            .statusBarsPadding()
            .padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun Action(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The label is the icon's only text for accessibility, and tests use it to find the button.
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label, tint = cbsMuted) }
}

/**
 * This is the shared two-line row: the title and the subtitle are each cut to one line with an
 * ellipsis, the whole row is clickable, and the trailing slot draws nothing by default.
 */
@Composable
private fun ListRow(title: String, subtitle: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take only the width the trailing content leaves, so the unread
        // badge is never squeezed.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = cbsText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = cbsDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}
