/*
 * Holds the chat session as one singleton and publishes it to screens as read-only flows. init
 * must run first to create the store and API client; login or restoreSession then save the token,
 * open a Socket.IO connection and fetch channels. REST results and socket event handlers all write
 * into the same private mutable flows. The active channel id decides which events change the
 * message list: a new message for any other channel raises that channel's unread count instead.
 * Files are uploaded over REST, and the returned id is then announced over the socket.
 */
package ru.belmevik.cbs.chat.data

import android.content.Context
import android.net.Uri

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

/**
 * Главный репозиторий: REST-сессия + Socket.IO. Все транспортные детали (события
 * channels:list, channel:state, message:new/edited/deleted, typing, channel:join)
 * инкапсулированы здесь — экраны получают типизированные state-потоки.
 */
object ChatRepository {

    /**
     * Assigned only in init, like api below; any method that touches them before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var store: SessionStore
    private lateinit var api: ApiClient
    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines started in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Контекст приложения для чтения вложений через ContentResolver.
    private var appContext: Context? = null
    /**
     * Until this is called, readBytes returns null, queryName returns "file" and queryMime returns
     * "application/octet-stream".
     */
    fun attachContext(context: Context) { appContext = context.applicationContext }

    /**
     * Replaced on each connectSocket; set to null by logout, changeServer and disconnectSocket.
     */
    private var socket: Socket? = null

    private val _connection = MutableStateFlow(ConnectionState.OFFLINE)
    val connection: StateFlow<ConnectionState> = _connection.asStateFlow()

    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _activeChannelId = MutableStateFlow<String?>(null)
    val activeChannelId: StateFlow<String?> = _activeChannelId.asStateFlow()

    private val _typingNames = MutableStateFlow<List<String>>(emptyList())
    val typingNames: StateFlow<List<String>> = _typingNames.asStateFlow()

    /**
     * Maps a channel id to the number of message:new events that arrived while that channel was
     * not active; openChannel removes the entry.
     */
    private val _unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    val unread: StateFlow<Map<String, Int>> = _unread.asStateFlow()

    private val _user = MutableStateFlow<ChatUser?>(null)
    val user: StateFlow<ChatUser?> = _user.asStateFlow()

    private val _colleagues = MutableStateFlow<List<ChatUser>>(emptyList())
    val colleagues: StateFlow<List<ChatUser>> = _colleagues.asStateFlow()

    // Настраиваемый размер шрифта текста сообщений (сохраняется между запусками).
    private val _fontSizePx = MutableStateFlow(SessionStore.DEFAULT_FONT_SIZE)
    val fontSizePx: StateFlow<Int> = _fontSizePx.asStateFlow()

    // Приложение видно пользователю (foreground).
    private val _appVisible = MutableStateFlow(false)
    val appVisible: StateFlow<Boolean> = _appVisible.asStateFlow()
    fun setAppVisible(visible: Boolean) { _appVisible.value = visible }

    /**
     * With no collectors, tryEmit drops the value. With collectors, up to 8 values can wait for
     * slow collectors; past that, tryEmit returns false and the error is lost.
     */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    // Входящие сообщения (message:new) — вне зависимости от того,
    // открыта ли конкретная беседа.
    private val _incoming = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 32)
    /**
     * Emits every parsed message:new, whether or not its channel is open; 32 values can wait for
     * slow collectors.
     */
    val incoming: SharedFlow<ChatMessage> = _incoming.asSharedFlow()

    fun setFontSizePx(value: Int) {
        // A value outside the store's bounds is clamped to the nearest bound before it is saved
        // and published, so the store and the flow always hold the same size.
        val v = value.coerceIn(SessionStore.MIN_FONT_SIZE, SessionStore.MAX_FONT_SIZE)
        store.fontSizePx = v
        _fontSizePx.value = v
    }

    fun init(context: Context) {
        // Makes repeated calls harmless: the store, client and initial flow values are created
        // only once, and later contexts are ignored.
        if (::store.isInitialized) return
        store = SessionStore(context.applicationContext)
        // Passes getters instead of current values, so a caller of these lambdas sees the store's
        // server URL and token as they are at that moment, for example after changeServer.
        api = ApiClient({ store.serverUrl }, { store.token })
        _user.value = store.user
        _fontSizePx.value = store.fontSizePx
    }

    val serverUrl: String get() = store.serverUrl
    /**
     * Both a non-blank token and a saved user are required.
     */
    fun isSignedIn(): Boolean = !store.token.isNullOrBlank() && store.user != null
    fun getToken(): String? = store.token

    // ---- Auth ----

    suspend fun login(username: String, password: String): ApiResult<ChatUser> {
        return when (val result = api.login(username, password)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                // The token is saved before connectSocket because connectSocket reads it from the
                // store and returns early without one.
                val (token, user) = result.data
                store.token = token
                store.user = user
                _user.value = user
                connectSocket()
                loadChannels()
                ApiResult.Success(user)
            }
        }
    }

    fun logout() {
        socket?.disconnect()
        socket = null
        store.clearSession()
        _user.value = null
        _channels.value = emptyList()
        _colleagues.value = emptyList()
        _messages.value = emptyList()
        _activeChannelId.value = null
        _unread.value = emptyMap()
        _connection.value = ConnectionState.OFFLINE
    }

    /** Подхватить сохранённую сессию при старте: проверяем токен на сервере. */
    suspend fun restoreSession(): Boolean {
        // Without a saved token there is no network call.
        if (store.token.isNullOrBlank()) return false
        return when (val result = api.currentUser()) {
            is ApiResult.Success -> {
                _user.value = result.data
                store.user = result.data
                connectSocket()
                loadChannels()
                true
            }
            is ApiResult.Failure -> {
                // Only a failure whose message mentions 401 or a session clears the saved session.
                // Any other failure keeps the token, so a later restore can try again.
                if (result.message.contains("401") || result.message.contains("Сессия")) {
                    store.clearSession()
                    _user.value = null
                }
                false
            }
        }
    }

    fun changeServer(url: String) {
        val normalized = url.trim().trimEnd('/')
        // A blank or unchanged URL is ignored, so the existing connection stays up.
        if (normalized.isEmpty() || normalized == store.serverUrl) return
        store.serverUrl = normalized
        socket?.disconnect()
        socket = null
        _connection.value = ConnectionState.OFFLINE
        // Reconnecting needs suspend calls, so it runs in the repository scope because this method
        // is not suspend.
        if (isSignedIn()) {
            scope.launch {
                connectSocket()
                loadChannels()
            }
        }
    }

    // ---- Channels / colleagues ----

    suspend fun loadChannels() {
        when (val result = api.channels()) {
            is ApiResult.Success -> _channels.value = result.data
            is ApiResult.Failure -> _errors.tryEmit(result.message)
        }
    }

    suspend fun loadColleagues() {
        when (val result = api.users()) {
            is ApiResult.Success -> _colleagues.value = result.data
            is ApiResult.Failure -> _errors.tryEmit(result.message)
        }
    }

    suspend fun openDirect(userId: String): ApiResult<Channel> {
        return when (val result = api.directChannel(userId)) {
            is ApiResult.Success -> {
                val channel = result.data
                // Drops any existing entry with the same id and appends the fresh one at the end,
                // so the list never holds the channel twice.
                val known = _channels.value.filter { it.id != channel.id }
                _channels.value = known + channel
                openChannel(channel.id)
                result
            }
            is ApiResult.Failure -> result
        }
    }

    // ---- Conversation ----

    fun openChannel(channelId: String) {
        // The active id is set before the join and the fetch, so socket events for this channel
        // that arrive meanwhile already pass the active-channel checks.
        _activeChannelId.value = channelId
        _messages.value = emptyList()
        _typingNames.value = emptyList()
        _unread.update { it.toMutableMap().apply { remove(channelId) } }
        // With no socket this join is skipped; the connect handler joins the active channel once a
        // socket connects.
        socket?.emit("channel:join", JSONObject().put("channelId", channelId))
        scope.launch {
            when (val result = api.messages(channelId)) {
                // Messages that came over the socket meanwhile stay after the fetched history.
                is ApiResult.Success -> if (_activeChannelId.value == channelId) {
                    // Fetched history goes first, followed by socket messages whose ids it lacks:
                    // history [a, b] and current [b, c] give [a, b, c].
                    _messages.update { current ->
                        result.data + current.filter { message -> result.data.none { it.id == message.id } }
                    }
                }
                is ApiResult.Failure -> _errors.tryEmit(result.message)
            }
        }
    }

    fun closeChannel() {
        _activeChannelId.value = null
        _messages.value = emptyList()
        _typingNames.value = emptyList()
    }

    fun sendMessage(text: String) {
        // Nothing is added to the list here; it changes only through socket events and fetches.
        val channelId = _activeChannelId.value ?: return
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        socket?.emit(
            "message:send",
            JSONObject().put("channelId", channelId).put("text", trimmed),
        )
    }

    fun sendTyping(isTyping: Boolean) {
        val channelId = _activeChannelId.value ?: return
        socket?.emit(
            "typing",
            JSONObject().put("channelId", channelId).put("isTyping", isTyping),
        )
    }

    /** Отправить файл в активный канал: binary через REST, ссылка через сокет. */
    suspend fun shareFile(uri: Uri): ApiResult<String> {
        val channelId = _activeChannelId.value
            ?: return ApiResult.Failure("Сначала откройте беседу")
        // Null when no context is attached, when the provider gives no stream, or when reading
        // throws.
        val bytes = withContext(Dispatchers.IO) { readBytes(uri) }
            ?: return ApiResult.Failure("Не удалось прочитать файл")
        val fileName = queryName(uri)
        val mimeType = queryMime(uri)
        when (val result = api.uploadFile(channelId, fileName, mimeType, bytes)) {
            is ApiResult.Failure -> return result
            is ApiResult.Success -> {
                val descriptor = result.data
                // The id returned by the upload is announced together with the channel id, and
                // that same id is returned to the caller.
                socket?.emit(
                    "file:shared",
                    JSONObject().put("channelId", channelId).put("fileId", descriptor.id),
                )
                return ApiResult.Success(descriptor.id)
            }
        }
    }

    fun fileUrl(fileId: String): String = api.fileUrl(fileId)

    // ---- Socket.IO ----

    private suspend fun connectSocket() {
        val token = store.token ?: return
        val url = store.serverUrl
        // Listeners are removed from the old socket first, so its late callbacks cannot overwrite
        // the flows.
        disconnectSocket()
        _connection.value = ConnectionState.CONNECTING
        val options = IO.Options().apply {
            // The token is URL-encoded because it travels in the handshake query string.
            query = "token=${URLEncoder.encode(token, "UTF-8")}"
            reconnection = true
            // Reconnection is effectively unbounded, with 2000 ms between attempts.
            reconnectionAttempts = Int.MAX_VALUE
            reconnectionDelay = 2_000
        }
        // A URL the library cannot parse throws; that is turned into OFFLINE plus an error
        // message.
        val io = runCatching { IO.socket(url, options) }.getOrNull()
        if (io == null) {
            _connection.value = ConnectionState.OFFLINE
            _errors.tryEmit("Не удалось подключиться к серверу")
            return
        }
        socket = io
        // Connect fires again after every automatic reconnect, so the active channel is joined
        // again each time.
        io.on(Socket.EVENT_CONNECT) {
            _connection.value = ConnectionState.ONLINE
            _activeChannelId.value?.let { id ->
                io.emit("channel:join", JSONObject().put("channelId", id))
            }
        }
        io.on(Socket.EVENT_DISCONNECT) {
            _connection.value = ConnectionState.OFFLINE
        }
        io.on(Socket.EVENT_CONNECT_ERROR) { args ->
            _connection.value = ConnectionState.OFFLINE
            val msg = (args.firstOrNull() as? JSONObject)?.optString("message") ?: ""
            // A connect error whose message contains "unauthorized" (any case) ends the session
            // through logout, which also stops further reconnect attempts.
            if (msg.contains("unauthorized", ignoreCase = true)) {
                _errors.tryEmit("Сессия истекла — войдите заново")
                logout()
            }
        }
        io.on("channels:list") { args -> handleChannelsList(args) }
        io.on("channel:state") { args -> handleChannelState(args) }
        io.on("message:new") { args -> handleNewMessage(args) }
        io.on("message:edited") { args -> handleEditedMessage(args) }
        io.on("message:deleted") { args -> handleDeletedMessage(args) }
        io.on("typing") { args -> handleTyping(args) }
        io.on("error") { args ->
            val msg = (args.firstOrNull() as? JSONObject)?.optString("message") ?: ""
            if (msg.isNotBlank()) _errors.tryEmit(msg)
        }
        io.connect()
    }

    private fun disconnectSocket() {
        // Calling off() with no arguments removes every listener on the socket.
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    private fun handleChannelsList(args: Array<out Any>) {
        val payload = args.firstOrNull() as? JSONObject ?: return
        val array = payload.optJSONArray("channels") ?: return
        // Entries that are not JSON objects are skipped by mapNotNull.
        _channels.value = (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let { Channel.fromJson(it) }
        }
    }

    private fun handleChannelState(args: Array<out Any>) {
        val payload = args.firstOrNull() as? JSONObject ?: return
        val channel = payload.optJSONObject("channel") ?: return
        // A state for any channel other than the active one is ignored.
        if (_activeChannelId.value != channel.optString("id")) return
        val list = payload.optJSONArray("messages")?.let { ChatMessage.listFromJson(it) }
        // Replaces the whole list; a payload without a messages array empties it.
        _messages.value = list ?: emptyList()
    }

    private fun handleNewMessage(args: Array<out Any>) {
        val payload = args.firstOrNull() as? JSONObject ?: return
        val message = ChatMessage.fromJson(payload)
        if (_activeChannelId.value == message.channelId) {
            // A message whose id is already present is moved to the end with the new content: [a,
            // b] plus b' gives [a, b'].
            _messages.update { current -> current.filter { it.id != message.id } + message }
        } else {
            _unread.update {
                // A count of 2 becomes 3; a channel with no entry starts at 1.
                it.toMutableMap().apply { put(message.channelId, (get(message.channelId) ?: 0) + 1) }
            }
        }
        _incoming.tryEmit(message)
    }

    private fun handleEditedMessage(args: Array<out Any>) {
        val payload = args.firstOrNull() as? JSONObject ?: return
        val message = ChatMessage.fromJson(payload)
        if (_activeChannelId.value == message.channelId) {
            // Edits only apply to the open channel; an id not in the list leaves it unchanged.
            _messages.value = _messages.value.map { if (it.id == message.id) message else it }
        }
    }

    private fun handleDeletedMessage(args: Array<out Any>) {
        val payload = args.firstOrNull() as? JSONObject ?: return
        val messageId = payload.optString("messageId")
        // Unlike edits, deletions are applied without checking the channel.
        _messages.value = _messages.value.filter { it.id != messageId }
    }

    private fun handleTyping(args: Array<out Any>) {
        val payload = args.firstOrNull() as? JSONObject ?: return
        if (_activeChannelId.value != payload.optString("channelId")) return
        val name = payload.optString("displayName")
        val isTyping = payload.optBoolean("isTyping")
        // distinct keeps a name from being listed twice, so removing it later clears it fully;
        // names are only tracked for the active channel.
        _typingNames.value = if (isTyping) {
            (_typingNames.value + name).distinct()
        } else {
            _typingNames.value - name
        }
    }

    private fun readBytes(uri: Uri): ByteArray? {
        val ctx = appContext ?: return null
        // use closes the stream; any exception, such as a missing file or denied permission,
        // yields null.
        return runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }

    private fun queryName(uri: Uri): String {
        val ctx = appContext ?: return "file"
        // Falls back from the provider's display name, to the URI's last path segment, then to
        // "file".
        return runCatching {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(
                    android.provider.OpenableColumns.DISPLAY_NAME,
                )
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "file"
    }

    private fun queryMime(uri: Uri): String {
        val ctx = appContext ?: return "application/octet-stream"
        // A null type from the resolver falls back to "application/octet-stream".
        return ctx.contentResolver.getType(uri) ?: "application/octet-stream"
    }
}
