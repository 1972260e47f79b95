/*
 * Lists three connection phases: offline, connecting and online.
 */
package ru.belmevik.cbs.chat.data

enum class ConnectionState {
    OFFLINE,
    CONNECTING,
    ONLINE,
}
