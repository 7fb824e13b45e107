/*
 * Gives the consent screen of a connected user read access to session state and fills placeholders
 * in its texts. That state includes the gateway config, the intent type, the distributor name and
 * the last polled status. Its two error methods only forward to the base view model: reportError
 * leaves a breadcrumb, and logError sends a Sentry message with the screen's tracking extras.
 */
package viewmodel

import core.SessionData
import io.sentry.Sentry
import network.GatewayApi
import tracking.TrackingInfo

class ConnectedConsentViewModel(session: SessionData, api: GatewayApi) : GatewayBaseViewModel(session, api) {

    fun getConfig() = session.gatewayConfig

    fun getIntentType(): String? = session.transactionType

    fun getClickToContinue() = session.gatewayConfig.clickToContinue

    fun replacePlaceholders(text: String): String = session.fillPlaceholders(text)

    fun getDistributorName(): String = session.distributorName

    fun getPollStatusResponse() = session.pollStatusResponse

    fun onConsentAccepted() {
        Sentry.addBreadcrumb("Login consent accepted for ${session.selectedBroker?.broker}")
    }

    fun reportError(message: String, code: Int) = recordError(message, code)

    fun logError(success: Boolean, message: String, label: String, intent: String?, transactionId: String,
                 trackingInfo: TrackingInfo, screenName: String, tag: String) =
        reportFailure(success, message, label, intent, transactionId, trackingInfo, screenName, tag)
}
