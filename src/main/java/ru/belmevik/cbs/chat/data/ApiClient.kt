/*
 * Wraps the chat server's REST endpoints in suspend functions that return ApiResult instead of
 * throwing on network or HTTP errors. Each public call builds a path or body and hands it to
 * request for GET or postJson for POST, then picks the fields it needs from the returned JSON
 * object. uploadFile makes its own multipart call. These helpers run the call on the IO dispatcher
 * and add a bearer header when a token exists. They turn non-2xx or non-JSON replies into Failure,
 * using the server's "error" text or a fallback message.
 */
package ru.belmevik.cbs.chat.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Both providers are called again on every request rather than read once, so a token or base URL
 * that changes after login is used by the next call without rebuilding the client.
 */
class ApiClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?
) {
    /**
     * One client is shared by all calls. The 60-second write timeout is the longest, and it bounds
     * how long sending a body such as a multipart upload may stall.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun fileUrl(fileId: String): String {
        val token = tokenProvider().orEmpty()
        return "${baseUrlProvider()}/api/files/$fileId?token=$token"
    }

    /**
     * On success this reads the top-level "token" string and the "user" object into a Pair. If a
     * token is already held, postJson still attaches it as a bearer header.
     */
    suspend fun login(username: String, password: String): ApiResult<Pair<String, ChatUser>> {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
        return when (val result = postJson("/api/auth/login", body)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                // getJSONObject and getString require these keys to be present in a successful
                // reply.
                val user = ChatUser.fromJson(result.data.getJSONObject("user"))
                ApiResult.Success(result.data.getString("token") to user)
            }
        }
    }

    suspend fun currentUser(): ApiResult<ChatUser> {
        return when (val result = request("/api/auth/me")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> ApiResult.Success(ChatUser.fromJson(result.data.getJSONObject("user")))
        }
    }

    suspend fun channels(): ApiResult<List<Channel>> {
        return when (val result = request("/api/channels")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val array = result.data.getJSONArray("channels")
                ApiResult.Success(
                    buildList {
                        for (index in 0 until array.length()) {
                            // Non-object entries are skipped, so one malformed channel does not
                            // fail the whole list.
                            array.optJSONObject(index)?.let { item -> add(Channel.fromJson(item)) }
                        }
                    }
                )
            }
        }
    }

    /**
     * Both channelId and limit are placed into the URL as given, with limit defaulting to 100.
     * Parsing the array is left to ChatMessage.listFromJson.
     */
    suspend fun messages(channelId: String, limit: Int = 100): ApiResult<List<ChatMessage>> {
        return when (val result = request("/api/channels/$channelId/messages?limit=$limit")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> ApiResult.Success(ChatMessage.listFromJson(result.data.getJSONArray("messages")))
        }
    }

    /**
     * The body carries only the userId. The returned "channel" object is parsed the same way as
     * entries from channels().
     */
    suspend fun directChannel(userId: String): ApiResult<Channel> {
        val body = JSONObject().put("userId", userId)
        return when (val result = postJson("/api/direct", body)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> ApiResult.Success(Channel.fromJson(result.data.getJSONObject("channel")))
        }
    }

    suspend fun users(): ApiResult<List<ChatUser>> {
        return when (val result = request("/api/users")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val array = result.data.getJSONArray("users")
                ApiResult.Success(
                    buildList {
                        for (index in 0 until array.length()) {
                            // Entries that are not objects are dropped rather than failing the
                            // list.
                            array.optJSONObject(index)?.let { item -> add(ChatUser.fromJson(item)) }
                        }
                    }
                )
            }
        }
    }

    /**
     * This builds its own request instead of using postJson because the body is a multipart form
     * rather than JSON. The form has a "channelId" text part and a "file" part carrying the given
     * name and MIME type. Its fallback messages are upload-specific.
     */
    suspend fun uploadFile(channelId: String, fileName: String, mimeType: String, bytes: ByteArray): ApiResult<UploadedFile> {
        return withContext(Dispatchers.IO) {
            try {
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("channelId", channelId)
                    .addFormDataPart(
                        "file",
                        fileName,
                        bytes.toRequestBody(mimeType.toMediaType())
                    )
                    .build()

                val request = Request.Builder()
                    .url("${baseUrlProvider()}/api/upload")
                    .post(requestBody)
                    .applyAuth()
                    .build()

                client.newCall(request).execute().use { response ->
                    val payload = response.body?.string().orEmpty()
                    // A body that is empty or not a JSON object yields null here instead of
                    // throwing, which sends it to the Failure branch even on a 2xx status.
                    val json = runCatching { JSONObject(payload) }.getOrNull()
                    if (response.isSuccessful && json != null) {
                        ApiResult.Success(UploadedFile.fromJson(json.getJSONObject("file")))
                    } else {
                        // optString gives an empty string for a missing key, so a missing or blank
                        // "error" and an unparsable body both fall back to the fixed message.
                        ApiResult.Failure(json?.optString("error").orEmpty().ifBlank { "Ошибка загрузки файла" })
                    }
                }
            } catch (exception: IOException) {
                ApiResult.Failure("Не удалось загрузить файл: ${exception.message}")
            }
        }
    }

    private suspend fun postJson(path: String, payload: JSONObject): ApiResult<JSONObject> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("${baseUrlProvider()}$path")
                    .post(payload.toString().toRequestBody(jsonMediaType))
                    .applyAuth()
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // Parsing is attempted on every status, so an error reply can still supply its
                    // "error" text.
                    val json = runCatching { JSONObject(body) }.getOrNull()
                    if (response.isSuccessful && json != null) {
                        ApiResult.Success(json)
                    } else {
                        // For example, a 401 with {"error":"bad"} gives Failure("bad"). A 500 with
                        // an HTML body gives the fallback containing 500, and so does a 200 whose
                        // body is not JSON, with 200.
                        ApiResult.Failure(json?.optString("error").orEmpty().ifBlank { "Сервер ответил ошибкой ${response.code}" })
                    }
                }
            } catch (exception: IOException) {
                // Connection failures and timeouts surface as IOException and become Failure, with
                // the exception message appended.
                ApiResult.Failure("Сервер недоступен: ${exception.message}")
            }
        }
    }

    /**
     * This is the GET counterpart of postJson, with identical status, parsing and fallback
     * handling.
     */
    private suspend fun request(path: String): ApiResult<JSONObject> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("${baseUrlProvider()}$path")
                    .get()
                    .applyAuth()
                    .build()

                // use closes the response after the body is read, on both the success and failure
                // paths.
                client.newCall(request).execute().use { response ->
                    val payload = response.body?.string().orEmpty()
                    val json = runCatching { JSONObject(payload) }.getOrNull()
                    if (response.isSuccessful && json != null) {
                        ApiResult.Success(json)
                    } else {
                        ApiResult.Failure(json?.optString("error").orEmpty().ifBlank { "Сервер ответил ошибкой ${response.code}" })
                    }
                }
            } catch (exception: IOException) {
                ApiResult.Failure("Сервер недоступен: ${exception.message}")
            }
        }
    }

    /**
     * The Authorization header is added only for a non-null, non-blank token. Otherwise the
     * request goes out without it, as happens for login before any token exists.
     */
    private fun Request.Builder.applyAuth() = apply {
        tokenProvider()?.takeIf { it.isNotBlank() }?.let {
            header("Authorization", "Bearer $it")
        }
    }
}
