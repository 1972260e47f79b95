/*
 * Holds one chat participant parsed from JSON. Missing or blank fields become empty strings, but
 * role defaults to member, status defaults to active, and a blank displayName falls back to
 * username.
 */
package ru.belmevik.cbs.chat.data

import org.json.JSONObject

data class ChatUser(
    val id: String,
    val username: String,
    val displayName: String,
    val role: String,
    val status: String = "active",
) {
    /**
     * Maps known role codes to Russian titles and returns any other code unchanged.
     */
    val roleTitle: String get() = when (role) {
        "member" -> "участник"
        "admin" -> "администратор"
        "guest" -> "гость"
        "owner" -> "владелец"
        else -> role
    }

    companion object {
        fun fromJson(json: JSONObject) = ChatUser(
            id = json.stringOrNull("id") ?: "",
            username = json.stringOrNull("username") ?: "",
            displayName = json.stringOrNull("displayName").orEmpty()
                .ifBlank { json.stringOrNull("username").orEmpty() },
            role = json.stringOrNull("role") ?: "member",
            status = json.stringOrNull("status") ?: "active",
        )
    }
}
