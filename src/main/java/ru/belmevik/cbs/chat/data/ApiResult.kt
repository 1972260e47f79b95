/*
 * Holds an API call's outcome as data or an error message; getOrNull discards the message.
 */
package ru.belmevik.cbs.chat.data

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Failure(val message: String) : ApiResult<Nothing>()

    fun getOrNull(): T? = when (this) {
        is Success -> data
        is Failure -> null
    }
}
