package setup

import android.app.Activity
import android.view.WindowManager

object ActivitySetup {

    /**
     * Lets the screen colour its own status bar, as it does after super.onCreate.
     */
    fun prepare(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
}
