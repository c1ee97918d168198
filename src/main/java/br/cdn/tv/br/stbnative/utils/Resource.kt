/*
 * Result types used across callers: Resource carries a typed success, error or loading,
 * ResourceSuccessError pairs a two-value Status with untyped data, and Event wraps a key code for
 * an event bus.
 */
package br.cdn.tv.br.stbnative.utils

/** Result of a repository call. */
sealed class Resource<T> {
    class Success<T>(val data: T?) : Resource<T>()
    class Error<T>(val message: String?) : Resource<T>()
    class Loading<T> : Resource<T>()
}

enum class Status { SUCCESS, ERROR }

/** Result of a service call: the status with its data or its error message. */
class ResourceSuccessError(val status: Status, val data: Any?, val message: String?)

/** A released remote key, posted on the event bus. */
data class Event(val keyCode: Int)
