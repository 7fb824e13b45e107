package viewmodel

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.GatewayConfig
import com.prirovia.gateway.data.models.InitialisationResponse
import com.prirovia.gateway.data.models.MarketStatus
import com.prirovia.gateway.data.models.OrderConfig
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.TransactionConfig
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.portal.transactionErrorApiError
import com.prirovia.gateway.portal.transactionErrorInvalidTxnId
import core.SessionData
import io.sentry.Sentry
import network.GatewayApi
import org.json.JSONObject
import state.Resource
import java.time.Instant

class ConnectViewModel(session: SessionData, api: GatewayApi) : GatewayBaseViewModel(session, api) {

    private var config: GatewayConfig? = null
    private val expiredEvent = MutableLiveData<String>()
    private val pollStatus = MutableLiveData<Resource<PollStatusResponse>>()
    private val marketStatus = MutableLiveData<Resource<BaseReponseDataModel<MarketStatus>>>()
    private val sessionStatus = MutableLiveData<Resource<InitialisationResponse>>()
    private val expiryHandler = Handler(Looper.getMainLooper())

    /**
     * A new flow starts without the previous transaction's state.
     */
    fun initialize() {
        session.pollStatusResponse = null
        session.orderConfig = null
        session.transactionConfig = null
        session.transactionType = null
        session.selectedBroker = null
    }

    fun storedConfig(): GatewayConfig = session.gatewayConfig

    fun applyConfig(config: GatewayConfig) {
        this.config = config
    }

    /**
     * The config comes with the session from init; there is no endpoint of its own.
     */
    fun fetchGatewayConfig() {
        config = config ?: storedConfig()
    }

    fun gatewayConfig(): GatewayConfig = config ?: storedConfig()

    /**
     * Tags the Sentry reports of this flow with its transaction and gateway.
     */
    fun startSession() {
        Sentry.configureScope { scope ->
            scope.setTag("transactionId", session.transactionId)
            scope.setTag("gateway", session.currentGateway ?: "NA")
        }
    }

    /**
     * No redirect is handled yet in a new flow.
     */
    fun prepareSession() {
        session.redirectHandled = false
    }

    fun transactionId(): String = session.transactionId

    fun isUserConnected(): Boolean = session.isUserConnected()

    fun isConnectedToSelectedBroker(): Boolean =
        isUserConnected() && session.init?.connectedBroker == session.selectedBroker?.broker

    fun preConnect() = gatewayConfig().preConnect

    fun preBrokerChooser() = gatewayConfig().preBrokerChooser

    fun formatText(text: String): String = session.fillPlaceholders(text)

    fun startLoader(loader: View) {
        loader.visibility = View.VISIBLE
    }

    fun onBrokerChooserOpened() {
        Sentry.addBreadcrumb("Broker chooser opened for ${session.transactionId}")
    }

    fun connectResult(): String = JSONObject()
        .put("broker", session.init?.connectedBroker)
        .put("priroviaAuthToken", session.authToken)
        .toString()

    fun transactionExpiredEvent(): LiveData<String> = expiredEvent

    fun pollStatusResult(): LiveData<Resource<PollStatusResponse>> = pollStatus

    fun marketStatusResult(): LiveData<Resource<BaseReponseDataModel<MarketStatus>>> = marketStatus

    fun pollStatusResponse(): PollStatusResponse? = session.pollStatusResponse

    fun sessionResult(): LiveData<Resource<InitialisationResponse>> = sessionStatus

    /**
     * Reads the session again with its auth token and keeps it: after a connect the user may be connected.
     */
    fun refreshSession() {
        load(sessionStatus) { api.initSession(session.authToken.orEmpty()).also { session.init = it } }
    }

    /**
     * Reads the transaction's status. A 400 means an unknown id and any other failure an API error:
     * the partner hears of both before the ERROR resource is posted.
     */
    fun pollTransactionStatus() {
        val transactionId = session.transactionId
        load(pollStatus, onFailure = { code ->
            if (code == 400) {
                PriroviaGatewaySdk.transactionErrorInvalidTxnId(null, transactionId, session.transactionListener)
            } else {
                PriroviaGatewaySdk.transactionErrorApiError(null, transactionId, code ?: 0, session.transactionListener)
            }
        }) {
            api.transactionStatus(transactionId).also {
                session.pollStatusResponse = it
                watchExpiry(it.transaction.expireAt)
            }
        }
    }

    /**
     * A transaction that expires while this flow still waits emits "transactionIdExpired".
     */
    private fun watchExpiry(expireAt: String?) {
        val remaining = (expireAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return) -
            System.currentTimeMillis()
        if (remaining > 0) {
            expiryHandler.postDelayed({ expiredEvent.value = "transactionIdExpired" }, remaining)
        }
    }

    fun setOrderConfig(orderConfig: OrderConfig) {
        session.orderConfig = orderConfig
    }

    fun setTransactionConfig(transactionConfig: TransactionConfig?) {
        session.transactionConfig = transactionConfig
    }

    fun setTransactionType(transactionType: String?) {
        session.transactionType = transactionType
    }

    fun orderId(): String? = session.orderConfig?.orderId

    fun isAmoEnabled(): Boolean = session.transactionConfig?.amo == true

    /**
     * Before the order goes on, the market must take it: the market status decides. A failing
     * call is an API error that the partner hears of before the ERROR resource is posted.
     */
    fun sendTransaction(orderId: String) {
        Sentry.addBreadcrumb("Order $orderId: market status check")
        val transactionId = session.transactionId
        load(marketStatus, onFailure = { code ->
            PriroviaGatewaySdk.transactionErrorApiError(null, transactionId, code ?: 0, session.transactionListener)
        }) { BaseReponseDataModel(api.marketStatus()) }
    }

    fun cancelOrder(orderId: String) {
        load(MutableLiveData<Resource<Unit>>()) { api.cancelOrder(session.transactionId, orderId) }
    }

    override fun onCleared() {
        expiryHandler.removeCallbacksAndMessages(null)
    }
}
