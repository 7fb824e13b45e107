/*
 * Inflates the generic web view screen with a FrameLayout root and no parent. It then finds the
 * web view container, the web view and a ProgressBar loader. An id missing from the layout throws
 * during inflate through the non-null assertions.
 */
package databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.prirovia.gateway.R

class ScgatewayActivityGenericWebViewBinding private constructor(val root: FrameLayout) {
    val webViewContainer = root.findViewById<FrameLayout>(R.id.web_view_container)!!
    val webView = root.findViewById<WebView>(R.id.web_view)!!
    val lavGenericWebViewActivityWebviewLoader = root.findViewById<ProgressBar>(R.id.lav_generic_web_view_activity_webview_loader)!!

    companion object {
        fun inflate(inflater: LayoutInflater): ScgatewayActivityGenericWebViewBinding =
            ScgatewayActivityGenericWebViewBinding(inflater.inflate(R.layout.scgateway_activity_generic_web_view, null, false) as FrameLayout)
    }
}
