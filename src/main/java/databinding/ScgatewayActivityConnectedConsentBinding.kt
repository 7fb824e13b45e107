/*
 * A binding for the connected-consent layout. inflate creates a parentless tree, and the private
 * constructor resolves six views by id, failing at once if any is absent.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.prirovia.gateway.R

class ScgatewayActivityConnectedConsentBinding private constructor(val root: LinearLayout) {
    val scgatewayTvConnectedConsentSubTitle = root.findViewById<TextView>(R.id.scgateway_tv_connected_consent_sub_title)!!
    val scgatewayTvConnectedConsentText = root.findViewById<TextView>(R.id.scgateway_tv_connected_consent_text)!!
    val scgatewayIvSelectBrokerImage = root.findViewById<ImageView>(R.id.scgateway_iv_select_broker_image)!!
    val scgatewayTvBrokerName = root.findViewById<TextView>(R.id.scgateway_tv_broker_name)!!
    val scgatewayBtnContinue = root.findViewById<Button>(R.id.scgateway_btn_continue)!!
    val scgatewayIvClose = root.findViewById<ImageView>(R.id.scgateway_iv_close)!!

    companion object {
        /**
         * The cast fails if the layout's root is not a LinearLayout.
         */
        fun inflate(inflater: LayoutInflater): ScgatewayActivityConnectedConsentBinding =
            ScgatewayActivityConnectedConsentBinding(inflater.inflate(R.layout.scgateway_activity_connected_consent, null, false) as LinearLayout)
    }
}
