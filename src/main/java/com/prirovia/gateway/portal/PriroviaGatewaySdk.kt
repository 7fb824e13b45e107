/*
 * Connects partner calls to the shared GatewayCore session. init runs the session request on an IO
 * coroutine, then stores the token and response in the session on the main thread.
 * triggerTransaction requires that stored response, records the id and listener, and calls
 * ConnectActivity.launch. Screens later call sendResult, which answers whichever listener the
 * latest triggerTransaction stored, and answer maps the outcome onto that listener's two
 * callbacks. The Mixpanel and Sentry helpers wrap event tracking and message capture.
 */
package com.prirovia.gateway.portal

import android.app.Activity
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.data.listeners.DataListener
import com.prirovia.gateway.data.listeners.TransactionResponseListener
import com.prirovia.gateway.data.models.InitialisationResponse
import com.prirovia.gateway.data.models.TransactionResult
import com.prirovia.gateway.data.requests.InitRequest
import com.prirovia.gateway.screens.connect.activity.ConnectActivity
import com.prirovia.gateway.screens.smallplug.activity.SmallPlugActivity
import core.GatewayCore
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What a partner app calls: init with its auth token, then start a transaction or SmallPlug.
 */
object PriroviaGatewaySdk {

    enum class Result {
        CONNECT,
        TRANSACTION,
        ERROR
    }

    /**
     * The gateway API's base URL.
     */
    var baseUrl: String = "https://api.gateway.example/"

    /**
     * A getter, so every use reads the single session held by the GatewayCore singleton.
     */
    private val session get() = GatewayCore.getInstance().getSessionData()

    /**
     * Opens a session for the partner's auth token; the listener is answered on the main thread.
     */
    fun init(initRequest: InitRequest, listener: DataListener<InitialisationResponse>?) {
        // The request runs on Dispatchers.IO; runCatching turns any exception it throws into a
        // failure result instead of crashing the coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            val response = runCatching { GatewayCore.getInstance().getApi().initSession(initRequest.authToken) }
            // Session writes and listener calls both happen on the main thread, so once onSuccess
            // fires, screens reading the session there see the completed init.
            withContext(Dispatchers.Main) {
                response.onSuccess {
                    // Written only on success, so a failed init leaves any earlier session values
                    // in place.
                    session.authToken = initRequest.authToken
                    session.init = it
                    listener?.onSuccess(it)
                }.onFailure {
                    // The throwable's message, which may be null, is passed as the data argument.
                    listener?.onFailure(ErrorMap.SDK_INIT_ERROR.code, ErrorMap.SDK_INIT_ERROR.error, it.message)
                }
            }
        }
    }

    fun triggerTransaction(activity: Activity, transactionId: String, listener: TransactionResponseListener?) {
        // Checked before anything is stored, so a transaction started before a successful init
        // leaves the previous id and listener untouched.
        if (session.init == null) {
            transactionErrorSdkInit(null, transactionId, listener)
            return
        }
        // Overwrites the previous id and listener; only the latest listener receives results
        // through sendResult.
        session.transactionId = transactionId
        session.transactionListener = listener
        ConnectActivity.launch(activity)
    }

    /**
     * Opens SmallPlug; the listener gets its result when it closes.
     */
    fun launchSmallPlug(activity: Activity, partnerProps: SmallplugPartnerProps?, listener: TransactionResponseListener?) {
        // Stored separately from transactionListener, so a SmallPlug listener and a transaction
        // listener do not replace each other.
        session.smallPlugListener = listener
        SmallPlugActivity.start(activity, partnerProps)
    }

    fun registerMixPanelEvent(mixpanel: MixpanelAPI?, eventName: String, properties: Map<String, Any?>) {
        // A null MixpanelAPI makes this call a no-op.
        mixpanel?.trackMap(eventName, properties)
    }

    fun captureSentryMessage(success: Boolean, message: String, label: String, intent: String?, transactionId: String,
                             extras: Map<String, String> = emptyMap()) {
        // The label becomes the Sentry message and success chooses INFO or ERROR; the message
        // parameter goes in as an extra, not as the title.
        Sentry.captureMessage(label, if (success) SentryLevel.INFO else SentryLevel.ERROR) { scope ->
            scope.setExtra("message", message)
            scope.setTag("transactionId", transactionId)
            // A null intent is tagged as NA, so the tag is always set.
            scope.setTag("intent", intent ?: "NA")
            // Extras are applied after message, so an extras key named message replaces it.
            extras.forEach { (key, value) -> scope.setExtra(key, value) }
        }
    }

    /**
     * Answers the partner that started the transaction.
     */
    internal fun sendResult(success: Boolean, result: Result, data: String?, code: Int?, message: String?) {
        // Reads the id and listener at call time, so the result goes to whichever transaction is
        // current in the session at that moment.
        answer(session.transactionListener, success, result, session.transactionId, data, code, message)
    }

    internal fun answer(listener: TransactionResponseListener?, success: Boolean, result: Result, transactionId: String?,
                        data: String?, code: Int?, message: String?) {
        // Example: success false with code and message both null reaches onError as 1002 with the
        // API_ERROR text. On success, code and message are ignored.
        if (success) {
            // With a null listener the result is dropped.
            listener?.onSuccess(TransactionResult(result, transactionId, data))
        } else {
            listener?.onError(code ?: ErrorMap.API_ERROR.code, message ?: ErrorMap.API_ERROR.error, data)
        }
    }
}
