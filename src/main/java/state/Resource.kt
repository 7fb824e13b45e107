/*
 * Wraps a call's outcome: data on SUCCESS, and a message and HTTP code, possibly null, on ERROR.
 * Callers branch on status.
 */
package state

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}

data class Resource<out T>(val status: Status, val data: T?, val message: String?, val code: Int?) {
    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null, null)

        fun <T> error(message: String?, code: Int?): Resource<T> = Resource(Status.ERROR, null, message, code)
    }
}
