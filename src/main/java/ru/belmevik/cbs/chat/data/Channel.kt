/*
 * Models a channel or direct chat parsed from JSON, deriving display title and subtitle from its
 * kind and optional peer.
 */
package ru.belmevik.cbs.chat.data

import org.json.JSONObject

data class Channel(
    val id: String,
    val name: String,
    val topic: String,
    val description: String,
    val isPrivate: Boolean,
    val memberCount: Int,
    val messageCount: Int,
    val kind: String = "channel",
    val peer: ChatUser? = null
) {
    /**
     * Only the exact kind "direct" counts; any other value, including the default, is a regular
     * channel.
     */
    val isDirect: Boolean get() = kind == "direct"

    /**
     * Direct chats fall back from peer display name to username to a fixed label, ignoring name.
     */
    val title: String
        get() = if (isDirect) peer?.displayName ?: peer?.username ?: "Личный чат" else name

    val subtitle: String
        get() = if (isDirect) {
            peer?.let { "@${it.username}" } ?: "Личный чат"
        } else {
            // A blank topic falls back to description, then to a label chosen by isPrivate.
            topic.ifBlank { description.ifBlank { if (isPrivate) "Закрытый канал" else "Канал организации" } }
        }

    companion object {
        /**
         * Absent booleans and counts become false and 0 via org.json's opt methods; peer is parsed
         * only when present as an object.
         */
        fun fromJson(json: JSONObject): Channel = Channel(
            id = json.stringOrNull("id") ?: "",
            name = json.stringOrNull("name") ?: "",
            topic = json.stringOrNull("topic") ?: "",
            description = json.stringOrNull("description") ?: "",
            isPrivate = json.optBoolean("isPrivate"),
            memberCount = json.optInt("memberCount"),
            messageCount = json.optInt("messageCount"),
            kind = json.stringOrNull("kind") ?: "channel",
            peer = json.optJSONObject("peer")?.let(ChatUser::fromJson)
        )
    }
}
