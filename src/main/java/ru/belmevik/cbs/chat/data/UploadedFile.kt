/*
 * Describes one uploaded file parsed from JSON. Missing or blank text fields become empty strings,
 * and a missing or null size becomes 0.
 */
package ru.belmevik.cbs.chat.data

import org.json.JSONObject

data class UploadedFile(
    val id: String,
    val originalName: String,
    val size: Long,
    val mime: String,
) {
    companion object {
        fun fromJson(json: JSONObject) = UploadedFile(
            id = json.stringOrNull("id") ?: "",
            originalName = json.stringOrNull("originalName") ?: "",
            size = json.longOrNull("size") ?: 0L,
            mime = json.stringOrNull("mime") ?: "",
        )
    }
}
