package customtabs

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient

object CustomTabsPackages {

    /**
     * The installed browser that serves custom tabs (the default one first), or null.
     */
    fun findPackage(context: Context): String? = CustomTabsClient.getPackageName(context, null)
}
