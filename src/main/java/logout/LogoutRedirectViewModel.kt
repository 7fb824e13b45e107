/*
 * Lets a screen pick a broker from the session's broker configs, then fetches that broker's
 * redirect URL once and marks the session's redirect as handled. The broker, context info and
 * transaction id are read from the shared session, so setSelectedBroker must run before
 * getBrokerRedirectParams is first called.
 */
package logout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.data.models.BrokerRedirectParams
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import core.SessionData
import network.GatewayApi
import state.Resource
import viewmodel.GatewayBaseViewModel

class LogoutRedirectViewModel(session: SessionData, api: GatewayApi) : GatewayBaseViewModel(session, api) {

    /**
     * The selected broker's redirect params, read when first observed.
     */
    private val redirectParams: MutableLiveData<Resource<BaseReponseDataModel<BrokerRedirectParams>>> by lazy {
        // The request starts on the first getBrokerRedirectParams call; later calls return the
        // same LiveData and send nothing new.
        MutableLiveData<Resource<BaseReponseDataModel<BrokerRedirectParams>>>().also { target ->
            val broker = session.selectedBroker?.broker.orEmpty()
            load(target) {
                // redirectHandled turns true only after the call returns, so a failed request
                // leaves it unchanged and the ERROR resource is posted instead.
                BaseReponseDataModel(api.brokerRedirectParams(broker, session.transactionId, session.contextInfo))
                    .also { session.redirectHandled = true }
            }
        }
    }

    fun getBrokerRedirectParams(): LiveData<Resource<BaseReponseDataModel<BrokerRedirectParams>>> = redirectParams

    fun getBrokerConfigs(): List<BrokerConfig> = session.brokerConfigs

    fun setSelectedBroker(brokerConfig: BrokerConfig, contextInfo: String) {
        session.selectedBroker = brokerConfig
        session.contextInfo = contextInfo
    }

    fun getSelectedBrokerConfig(): BrokerConfig? = session.selectedBroker

    fun isRedirectHandled(): Boolean = session.redirectHandled

    fun getTransactionId(): String = session.transactionId

    fun sendError(code: Int, message: String) {
        sendResult(false, PriroviaGatewaySdk.Result.ERROR, null, code, message)
    }
}
