package customtabs

import android.content.Context
import android.content.Intent
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService

object CustomTabsPackages {

    /**
     * The installed browser that serves custom tabs (the default one first), or null.
     */
    fun findPackage(context: Context): String? = CustomTabsClient.getPackageName(context,
        context.packageManager.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)
            .map { it.serviceInfo.packageName })
}
