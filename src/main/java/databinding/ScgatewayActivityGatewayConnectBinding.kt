/*
 * Inflates the gateway-connect screen as a LinearLayout with no parent and resolves its views
 * once: the branding image, a popup with title and message texts, and a loader whose indicator is
 * a ProgressBar. The constructor is private, so inflate is the only way to get a binding. Each
 * lookup is asserted non-null, so an id missing from the layout throws right there.
 */
package databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.prirovia.gateway.R

class ScgatewayActivityGatewayConnectBinding private constructor(val root: LinearLayout) {
    val imgGatewayBranding = root.findViewById<ImageView>(R.id.img_gateway_branding)!!
    val scgatewayLlGatewayConnectPopup = root.findViewById<LinearLayout>(R.id.scgateway_ll_gateway_connect_popup)!!
    val scgatewayLlGatewayConnectLoader = root.findViewById<LinearLayout>(R.id.scgateway_ll_gateway_connect_loader)!!
    val scgatewayTvGatewayConnectPopupTitle = root.findViewById<TextView>(R.id.scgateway_tv_gateway_connect_popup_title)!!
    val scgatewayTvGatewayConnectPopupMessage = root.findViewById<TextView>(R.id.scgateway_tv_gateway_connect_popup_message)!!
    val scgatewayLottieViewGatewayConnectLoader = root.findViewById<ProgressBar>(R.id.scgateway_lottie_view_gateway_connect_loader)!!

    companion object {
        fun inflate(inflater: LayoutInflater): ScgatewayActivityGatewayConnectBinding =
            ScgatewayActivityGatewayConnectBinding(inflater.inflate(R.layout.scgateway_activity_gateway_connect, null, false) as LinearLayout)
    }
}
