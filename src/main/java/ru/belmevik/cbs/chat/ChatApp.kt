/*
 * Sets up the chat repository with the application context once, when the process starts.
 */
package ru.belmevik.cbs.chat

import android.app.Application
import ru.belmevik.cbs.chat.data.ChatRepository

class ChatApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ChatRepository.init(this)
        ChatRepository.attachContext(this)
    }
}
