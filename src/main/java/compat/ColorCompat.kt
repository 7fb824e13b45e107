package compat

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorCompat {
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)
}
