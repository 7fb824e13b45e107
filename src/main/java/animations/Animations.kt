/*
 * Loads the smallplug_enter animation, returning a new Animation instance on every call.
 */
package animations

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.prirovia.gateway.R

fun createEnterAnimation(context: Context): Animation = AnimationUtils.loadAnimation(context, R.anim.smallplug_enter)
