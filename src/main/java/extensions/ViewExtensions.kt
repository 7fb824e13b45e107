package extensions

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.Animation

/**
 * Shows the view, raising its alpha from 0 to 1; onUpdate gets each step's fraction.
 */
fun View.fadeIn(duration: Long, onUpdate: ((Float) -> Unit)? = null) {
    alpha = 0f
    visibility = View.VISIBLE
    ValueAnimator.ofFloat(0f, 1f).apply {
        this.duration = duration
        addUpdateListener {
            val fraction = it.animatedValue as Float
            alpha = fraction
            onUpdate?.invoke(fraction)
        }
        start()
    }
}

fun View.fadeOut(duration: Long) {
    animate().alpha(0f).setDuration(duration).withEndAction { visibility = View.GONE }
}

fun View.makeVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * After the delay the view is shown with the animation (replayed on an already shown view only
 * when repeatAnimation is set), then onTimeout runs.
 */
fun View.slideIn(onStart: (() -> Unit)?, delay: Long, animation: Animation, repeatAnimation: Boolean, onTimeout: () -> Unit) {
    postDelayed({
        onStart?.invoke()
        if (repeatAnimation || visibility != View.VISIBLE) startAnimation(animation)
        visibility = View.VISIBLE
        onTimeout()
    }, delay)
}
