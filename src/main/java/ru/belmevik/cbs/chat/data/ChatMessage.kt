/*
 * Represents one text or file message parsed from JSON, with listFromJson turning a JSON array
 * into a list of them.
 */
package ru.belmevik.cbs.chat.data

import org.json.JSONArray
import org.json.JSONObject

data class ChatMessage(
    val id: String,
    val channelId: String,
    val type: String, // "text" | "file"
    val text: String,
    val senderId: String,
    val senderName: String,
    val timestamp: String,
    val fileId: String? = null,
    val originalName: String? = null,
    val size: Long? = null,
    val mime: String? = null
) {
    /**
     * Either the type or a non-blank fileId makes this true, so a "text" message carrying a fileId
     * still counts as a file.
     */
    val isFile: Boolean get() = type == "file" || !fileId.isNullOrBlank()

    companion object {
        // A missing type defaults to "text"; file fields stay null when absent.
        fun fromJson(json: JSONObject): ChatMessage = ChatMessage(
            id = json.stringOrNull("id") ?: "",
            channelId = json.stringOrNull("channelId") ?: "",
            type = json.stringOrNull("type") ?: "text",
            text = json.stringOrNull("text") ?: "",
            senderId = json.stringOrNull("senderId") ?: "",
            senderName = json.stringOrNull("senderName") ?: "",
            timestamp = json.stringOrNull("timestamp") ?: "",
            fileId = json.stringOrNull("fileId"),
            originalName = json.stringOrNull("originalName"),
            size = json.longOrNull("size"),
            mime = json.stringOrNull("mime")
        )

        // Entries that are not JSON objects are skipped instead of failing the whole list.
        fun listFromJson(array: JSONArray): List<ChatMessage> =
            (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let(::fromJson) }
    }
}
