/*
 * Renders one chat conversation in Jetpack Compose: a top bar with the channel title and a status
 * line, a scrolling list of message bubbles, and a composer row at the bottom. The caller owns the
 * messages and the typing names and passes them in on each recomposition; the screen itself keeps
 * only the draft text and the list scroll state. User actions leave through callbacks: back, send,
 * typing changes, picking a file and opening a file by its id. Two private helpers turn raw
 * timestamps and byte counts into the short labels shown in each bubble.
 */
package ru.belmevik.cbs.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.belmevik.cbs.chat.data.Channel
import ru.belmevik.cbs.chat.data.ChatMessage

/**
 * Shared 24-hour clock pattern, so a message at 14:05 local time shows "14:05"; DateTimeFormatter
 * is immutable, so one instance serves every bubble.
 */
private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun ChatScreen(
    channel: Channel,
    messages: List<ChatMessage>,
    currentUserId: String?,
    typingNames: List<String>,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onTyping: (Boolean) -> Unit,
    onPickFile: () -> Unit,
    onOpenFile: (fileId: String) -> Unit,
) {
    // The draft survives recomposition but not a configuration change, because it uses remember
    // rather than rememberSaveable.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Keyed on the count, so the effect restarts only when messages are added or removed; a
    // message changed in place does not scroll. With 5 messages it scrolls to index 4, and the
    // empty check avoids asking for index -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cbsPanel)
                    .statusBarsPadding()
                    .padding(start = 4.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = cbsMuted)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        channel.title,
                        color = cbsText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Builds the status line piece by piece, adding " · " only when something is
                    // already there, so it never starts with a separator. A group of 12 that is
                    // private while A and B type reads "12 участников · закрытый канал · A, B
                    // печатает…". A direct chat reads "Личный чат", and a public channel with
                    // memberCount 0 and nobody typing gives an empty line.
                    val subtitle = buildString {
                        if (channel.isDirect) {
                            append("Личный чат")
                        } else {
                            if (channel.memberCount > 0) append("${channel.memberCount} участников")
                            if (channel.isPrivate) {
                                if (isNotEmpty()) append(" · ")
                                append("закрытый канал")
                            }
                        }
                        if (typingNames.isNotEmpty()) {
                            if (isNotEmpty()) append(" · ")
                            append("${typingNames.joinToString(", ")} печатает…")
                        }
                    }
                    // Uses the accent colour while anyone is typing and the dim colour otherwise,
                    // so the typing notice stands out.
                    Text(
                        subtitle,
                        color = if (typingNames.isNotEmpty()) cbsAccent else cbsDim,
                        fontSize = 11.5.sp,
                        maxLines = 1,
                    )
                }
            }
        },
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cbsPanel)
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                IconButton(onClick = onPickFile) {
                    Icon(Icons.Filled.AttachFile, contentDescription = "Файл", tint = cbsMuted)
                }
                // Every edit reports typing as true while the text has any non-blank character and
                // false once it is empty or only whitespace, so the caller gets repeated true
                // values during normal typing.
                OutlinedTextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                        onTyping(it.isNotBlank())
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение", color = cbsMuted) },
                    singleLine = false,
                    maxLines = 5,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    shape = RoundedCornerShape(20.dp),
                )
                Spacer(Modifier.width(6.dp))
                // Disabled while the draft is blank. On click the untrimmed draft goes to onSend
                // first and is cleared afterwards; typing is then reported as false, because
                // clearing the draft here does not pass through onValueChange.
                IconButton(
                    enabled = draft.isNotBlank(),
                    onClick = {
                        if (draft.isNotBlank()) {
                            onSend(draft)
                            draft = ""
                            onTyping(false)
                        }
                    },
                ) {
                    Icon(Icons.Filled.Send, contentDescription = "Отправить", tint = if (draft.isNotBlank()) cbsAccent else cbsDim)
                }
            }
        },
        containerColor = cbsBackground,
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 10.dp),
            contentPadding = PaddingValues(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys by message id, so items keep their identity when new messages arrive;
            // LazyColumn rejects duplicate keys, so ids must be unique within the list. With a
            // null current user no message counts as own. A click does nothing for messages
            // without a fileId.
            items(messages, key = { it.id }) { message ->
                MessageBubble(
                    message = message,
                    isOwn = currentUserId != null && message.senderId == currentUserId,
                    onClick = { message.fileId?.let(onOpenFile) },
                )
            }
        }
    }
}

/**
 * Own messages sit on the right on the accent colour and others on the left on the elevated
 * colour. The bottom corner on the sender's side is cut to 4dp, and bubbles are capped at 300dp
 * wide.
 */
@Composable
private fun MessageBubble(
    message: ChatMessage,
    isOwn: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 14.dp,
                        topEnd = 14.dp,
                        bottomStart = if (isOwn) 14.dp else 4.dp,
                        bottomEnd = if (isOwn) 4.dp else 14.dp,
                    ),
                )
                .background(if (isOwn) cbsAccent else cbsElevated)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The sender's name appears only on other people's messages, because own messages are
            // already marked by their side and colour.
            if (!isOwn) {
                Text(
                    message.senderName,
                    color = cbsAccentAlt,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // A file message shows an icon, its name and optional size, and only this row is
            // clickable; any text on a file message is not shown. A non-file message with blank
            // text shows only its time.
            if (message.isFile) {
                Row(
                    modifier = Modifier.clickable(onClick = onClick),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Description,
                        contentDescription = null,
                        tint = if (isOwn) Color.White else cbsMuted,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            message.originalName ?: "Файл",
                            color = if (isOwn) Color.White else cbsText,
                            fontSize = 14.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The size line is left out entirely when the size is null.
                        message.size?.let { size ->
                            Text(
                                formatSize(size),
                                color = if (isOwn) Color.White.copy(alpha = 0.75f) else cbsDim,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            } else if (message.text.isNotBlank()) {
                Text(
                    message.text,
                    color = if (isOwn) Color.White else cbsText,
                )
            }
            // The time is pinned to the bubble's end edge and is shown even when formatting
            // returns an empty string.
            Text(
                text = formatTime(message.timestamp),
                color = if (isOwn) Color.White.copy(alpha = 0.7f) else cbsDim,
                fontSize = 10.5.sp,
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 2.dp),
            )
        }
    }
}

/**
 * Instant.parse needs an ISO-8601 instant in UTC with a trailing Z; the result is shifted to the
 * device time zone before formatting. Any failure, including a null or malformed value reaching
 * the parser, returns an empty string instead of throwing.
 */
private fun formatTime(timestamp: String): String {
    return try {
        Instant.parse(timestamp).atZone(ZoneId.systemDefault()).format(timeFormatter)
    } catch (_: Throwable) {
        ""
    }
}

/**
 * Uses binary steps of 1024. 500 gives "500 Б", 1536 gives "1 КБ" because integer division
 * truncates, and 5242880 gives "5.0 МБ". The MB branch formats with the default locale, so the
 * decimal separator can be a comma, and negative sizes fall into the byte branch.
 */
private fun formatSize(size: Long): String = when {
    size < 1024 -> "$size Б"
    size < 1024 * 1024 -> "${size / 1024} КБ"
    else -> "%.1f МБ".format(size / (1024.0 * 1024.0))
}
