/*
 * Exposes the gateway config's browser consent, the distributor name and placeholder filling; both
 * properties read the session on each access.
 */
package viewmodel

import com.prirovia.gateway.data.models.BrowserConsent
import core.SessionData
import network.GatewayApi

class GatewayViewModel(session: SessionData, api: GatewayApi) : GatewayBaseViewModel(session, api) {

    val browserConsent: BrowserConsent?
        get() = session.gatewayConfig.browserConsent

    val priroviaName: String
        get() = session.distributorName

    fun fillPlaceholders(text: String): String = session.fillPlaceholders(text)
}
