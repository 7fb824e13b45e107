package util

import android.content.Context
import android.os.Build
import org.json.JSONObject

object ContextUtils {

    /**
     * The device and app the broker's redirect is asked for, as JSON.
     */
    fun getContextInfo(context: Context): String = JSONObject()
        .put("packageName", context.packageName)
        .put("deviceModel", Build.MODEL)
        .put("osVersion", Build.VERSION.RELEASE)
        .put("sdkInt", Build.VERSION.SDK_INT)
        .toString()
}
