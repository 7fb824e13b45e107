/*
 * A hand-written view binding for the SmallPlug layout. inflate builds the view tree without a
 * parent, and the constructor looks up each view once. A missing id therefore throws a
 * NullPointerException right away. The constructor is private, so only inflate creates instances.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.prirovia.gateway.R

class ActivitySmallPlugBinding private constructor(val root: LinearLayout) {
    /**
     * Lookups run in declaration order during construction, and each one is checked with !!.
     */
    val smallplugCardView = root.findViewById<FrameLayout>(R.id.smallplug_card_view)!!
    val backButton = root.findViewById<ImageView>(R.id.back_button)!!
    val headerBackground = root.findViewById<View>(R.id.header_background)!!
    val closeButton = root.findViewById<ImageView>(R.id.close_button)!!
    val gatewayLabel = root.findViewById<ImageView>(R.id.gateway_label)!!
    val smallplugWebview = root.findViewById<WebView>(R.id.smallplug_webview)!!
    val webViewBg = root.findViewById<View>(R.id.web_view_bg)!!
    val headerLayout = root.findViewById<FrameLayout>(R.id.header_layout)!!
    val smallplugBackground = root.findViewById<View>(R.id.smallplug_background)!!

    companion object {
        /**
         * With a null parent the root's own layout attributes are not applied, and the cast fails
         * if the layout's root is not a LinearLayout.
         */
        fun inflate(inflater: LayoutInflater): ActivitySmallPlugBinding =
            ActivitySmallPlugBinding(inflater.inflate(R.layout.activity_small_plug, null, false) as LinearLayout)
    }
}
