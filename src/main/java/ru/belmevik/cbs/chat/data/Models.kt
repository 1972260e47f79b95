/*
 * Adds JSONObject readers that return null for absent or JSON-null keys; stringOrNull also returns
 * null for blank strings.
 */
package ru.belmevik.cbs.chat.data

import org.json.JSONObject

fun JSONObject.stringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).ifBlank { null }

fun JSONObject.longOrNull(key: String): Long? =
    if (!has(key) || isNull(key)) null else optLong(key)
