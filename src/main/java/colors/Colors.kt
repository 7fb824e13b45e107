package colors

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

fun isValidColor(color: String?): Boolean = color != null && runCatching { Color.parseColor(color) }.isSuccess

/**
 * The colour as #AARRGGBB with the opacity (0 to 1) as its alpha; an invalid colour is returned
 * as it is.
 */
fun withOpacity(opacity: Double, color: String?): String {
    if (!isValidColor(color)) return color.orEmpty()
    val alpha = (opacity.coerceIn(0.0, 1.0) * 255).roundToInt()
    return String.format("#%02X%06X", alpha, Color.parseColor(color) and 0xFFFFFF)
}

fun blendColors(color1: Int, color2: Int, fraction: Float): Int = ColorUtils.blendARGB(color1, color2, fraction)
