/*
 * Mutable state shared through GatewayCore: init fills authToken and init, triggerTransaction sets
 * transactionId and transactionListener, and the broker chooser sets selectedBroker. The derived
 * properties read init on every access and fall back to empty values, so screens can read them
 * before init without null checks.
 */
package core

import com.prirovia.gateway.data.listeners.TransactionResponseListener
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.data.models.FivePaisaUserSessionDTO
import com.prirovia.gateway.data.models.GatewayConfig
import com.prirovia.gateway.data.models.InitialisationResponse
import com.prirovia.gateway.data.models.OrderConfig
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.TransactionConfig

/**
 * The SDK's session: what init returned and the state of the flow under way.
 */
class SessionData {
    var authToken: String? = null
    var init: InitialisationResponse? = null

    /**
     * Empty until triggerTransaction stores an id.
     */
    var transactionId: String = ""
    var transactionListener: TransactionResponseListener? = null
    var smallPlugListener: TransactionResponseListener? = null
    var transactionType: String? = null
    var pollStatusResponse: PollStatusResponse? = null
    var orderConfig: OrderConfig? = null
    var transactionConfig: TransactionConfig? = null

    var selectedBroker: BrokerConfig? = null
    var contextInfo: String? = null
    var redirectHandled = false
    var fivePaisaUserSession: FivePaisaUserSessionDTO? = null

    val currentGateway: String?
        get() = init?.gatewayName

    /**
     * Before init, every read returns a new all-null GatewayConfig.
     */
    val gatewayConfig: GatewayConfig
        get() = init?.gatewayConfig ?: GatewayConfig()

    val brokerConfigs: List<BrokerConfig>
        get() = init?.brokerConfigs.orEmpty()

    /**
     * Example: displayName null and gatewayName g give g; if both are null, the result is the
     * empty string.
     */
    val distributorName: String
        get() = gatewayConfig.displayName ?: currentGateway.orEmpty()

    /**
     * False before init, and for any status other than the exact string CONNECTED.
     */
    fun isUserConnected() = init?.userStatus == "CONNECTED"

    /**
     * Fills <DISTRIBUTOR> with the gateway's name and <BROKER> with the selected broker, or else
     * the user's connected broker.
     */
    fun fillPlaceholders(text: String): String {
        // Example: with no selection and connectedBroker b, the entry whose broker is b supplies
        // the display name; if no entry matches, <BROKER> becomes empty.
        val broker = selectedBroker ?: brokerConfigs.find { it.broker == init?.connectedBroker }
        return text.replace("<DISTRIBUTOR>", distributorName).replace("<BROKER>", broker?.brokerDisplayName.orEmpty())
    }
}
