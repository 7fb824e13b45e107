/*
 * Inflates the PWA screen's layout as a LinearLayout with no parent and looks up its card frame,
 * close button, web view and header once, at construction. Every lookup is asserted non-null, so a
 * layout that lacks any of these ids throws during inflate.
 */
package databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.prirovia.gateway.R

class ScgatewayActivityFivePaisaPwaBinding private constructor(val root: LinearLayout) {
    val pwaCardView = root.findViewById<FrameLayout>(R.id.pwa_card_view)!!
    val pwaCloseButton = root.findViewById<ImageView>(R.id.pwa_close_button)!!
    val pwaWebView = root.findViewById<WebView>(R.id.pwa_web_view)!!
    val pwaHeaderLayout = root.findViewById<LinearLayout>(R.id.pwa_header_layout)!!

    companion object {
        fun inflate(inflater: LayoutInflater): ScgatewayActivityFivePaisaPwaBinding =
            ScgatewayActivityFivePaisaPwaBinding(inflater.inflate(R.layout.scgateway_activity_five_paisa_pwa, null, false) as LinearLayout)
    }
}
