package tracking

import android.os.SystemClock

/**
 * What a screen's failure reports carry into the Sentry report besides the message: the screen,
 * the report's tag and how long the screen had been open.
 */
class TrackingInfo {
    private val openedAt = SystemClock.elapsedRealtime()

    fun extras(screenName: String, tag: String): Map<String, String> = mapOf(
        "screen" to screenName,
        "tag" to tag,
        "msOnScreen" to (SystemClock.elapsedRealtime() - openedAt).toString()
    )
}
