package state

/**
 * A value that is handed out once: a second observer, or the same one after a configuration
 * change, gets null.
 */
class Event<out T>(private val value: T) {
    private var handled = false

    fun content(): T? {
        if (handled) return null
        handled = true
        return value
    }
}
