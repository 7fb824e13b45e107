package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import core.SessionData
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.ApiException
import network.GatewayApi
import state.Resource
import tracking.TrackingInfo

/**
 * What every screen's view model shares: analytics, Sentry reports, the answer to the partner and
 * API calls off the main thread.
 */
open class GatewayBaseViewModel(protected val session: SessionData, protected val api: GatewayApi) : ViewModel() {

    fun trackEvent(mixpanel: MixpanelAPI?, eventName: String, properties: Map<String, Any?>) {
        PriroviaGatewaySdk.registerMixPanelEvent(mixpanel, eventName, properties)
    }

    open fun sendResult(success: Boolean, result: PriroviaGatewaySdk.Result, data: String?, code: Int?, message: String?) {
        PriroviaGatewaySdk.sendResult(success, result, data, code, message)
    }

    /**
     * Leaves the error in the trail that later Sentry reports carry.
     */
    fun recordError(message: String, code: Int) {
        Sentry.addBreadcrumb("SDK error $code: $message")
    }

    fun reportFailure(success: Boolean, message: String, label: String, intent: String?, transactionId: String,
                      trackingInfo: TrackingInfo, screenName: String, tag: String) {
        PriroviaGatewaySdk.captureSentryMessage(success, message, label, intent, transactionId,
            trackingInfo.extras(screenName, tag))
    }

    /**
     * Runs the call off the main thread and posts its result, or the failure with its HTTP code.
     */
    protected fun <T> load(target: MutableLiveData<Resource<T>>, onFailure: (Int?) -> Unit = {}, call: () -> T) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                target.postValue(Resource.success(call()))
            } catch (e: Exception) {
                val code = (e as? ApiException)?.code
                onFailure(code)
                target.postValue(Resource.error(e.message, code))
            }
        }
    }
}
