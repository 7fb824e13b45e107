/*
 * Backs a lead-gen web screen: it holds the email and PWA URL that the screen sets and fetches a
 * lead auth token for that email on the IO dispatcher. It routes every sendResult, including calls
 * made through the base class, to a listener the session keeps apart from the default result path.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.LeadAuth
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import core.SessionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.GatewayApi
import state.Event

class FivePaisaViewModel(session: SessionData, api: GatewayApi) : GatewayBaseViewModel(session, api) {

    /**
     * updateEmail must run before leadAuthResponse is first called, since the lazy request reads
     * email once when it runs.
     */
    private var email = ""
    private var pwaUrl = ""

    /**
     * The lead-gen auth token for the email, read once when first observed.
     */
    private val leadAuth: MutableLiveData<Event<BaseReponseDataModel<LeadAuth>>> by lazy {
        // Wrapping the answer in Event lets only the first reader take the token, so a re-created
        // screen does not use it again.
        MutableLiveData<Event<BaseReponseDataModel<LeadAuth>>>().also { target ->
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { api.leadAuth(email) }
                    .onSuccess { target.postValue(Event(BaseReponseDataModel(it))) }
                    .onFailure {
                        // A failure only goes to Sentry with the transaction id; the LiveData gets
                        // no value then.
                        PriroviaGatewaySdk.captureSentryMessage(false, it.toString(), "FPA: lead auth failed", null,
                            session.transactionId)
                    }
            }
        }
    }

    fun updateEmail(email: String) {
        this.email = email
    }

    fun updatePwaUrl(pwaUrl: String) {
        this.pwaUrl = pwaUrl
    }

    fun pwaPostUrl(): String = pwaUrl

    fun leadAuthResponse(): LiveData<Event<BaseReponseDataModel<LeadAuth>>> = leadAuth

    fun markError(message: String, code: Int) = recordError(message, code)

    /**
     * Lead gen is started from SmallPlug: its answer goes to the partner that opened SmallPlug.
     */
    override fun sendResult(success: Boolean, result: PriroviaGatewaySdk.Result, data: String?, code: Int?, message: String?) {
        // Answers carry the session's transaction id along with the given result, code and
        // message.
        PriroviaGatewaySdk.answer(session.smallPlugListener, success, result, session.transactionId, data, code, message)
    }
}
