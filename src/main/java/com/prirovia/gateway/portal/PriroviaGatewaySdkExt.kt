/*
 * Three extension functions on PriroviaGatewaySdk report a fixed SDK failure to the partner app.
 * Each builds a map with status and intent set to "NA" plus a code and message taken from
 * ErrorMap, and records it as a "SDK - Response to partner" event through registerMixPanelEvent.
 * It then posts the same code and message to the optional ErrorListener. If building or recording
 * the event throws, the exception is printed and sent to captureSentryMessage with the transaction
 * id. The API-error and invalid-id paths also always send a second Sentry message describing the
 * failure.
 */
package com.prirovia.gateway.portal

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.data.listeners.ErrorListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles initialization failure, so unlike the other two functions it sends nothing to Sentry
 * unless recording the event throws.
 */
fun PriroviaGatewaySdk.transactionErrorSdkInit(mixpanel: MixpanelAPI?,
                                                transactionId: String,
                                                listener: ErrorListener? = null){
    try{
        val map = mapOf("transactionStatus" to "NA",
            "Intent" to "NA",
            "error_code" to ErrorMap.SDK_INIT_ERROR.code,
            "error_message" to ErrorMap.SDK_INIT_ERROR.error)
        registerMixPanelEvent(mixpanel, "SDK - Response to partner", map)
    }catch (e: Exception){
        e.printStackTrace()
        captureSentryMessage(false, e.toString(), "NA", "NA", transactionId)
    }

    // Sent on the main thread without waiting, so the listener fires after this returns. It is
    // outside the try, so it is reached even when recording the event throws.
    CoroutineScope(Dispatchers.Main).launch {
        listener?.onError(ErrorMap.SDK_INIT_ERROR.code, ErrorMap.SDK_INIT_ERROR.error, null)
    }
}

/**
 * The listener always receives ErrorMap.API_ERROR.code, not code. The caller's code only appears
 * in the Sentry tag text, so code 503 yields "SGS: API call error 503".
 */
fun PriroviaGatewaySdk.transactionErrorApiError(mixpanel: MixpanelAPI?, transactionId: String,
                                                 code: Int, listener: ErrorListener? = null){
    try{
        val map = mapOf("transactionStatus" to "NA",
            "Intent" to "NA",
            "error_code" to ErrorMap.API_ERROR.code,
            "error_message" to ErrorMap.API_ERROR.error)
        registerMixPanelEvent(mixpanel, "SDK - Response to partner", map)
    }catch (e: Exception){
        e.printStackTrace()
        captureSentryMessage(false, e.toString(), "NA", "NA", transactionId)
    }

    // Sits after the try, so this message is sent whether or not recording the event succeeded.
    captureSentryMessage(false,"${ErrorMap.API_ERROR.code} ${ErrorMap.API_ERROR.error}" ,"SGS: API call error $code", null, transactionId)

    CoroutineScope(Dispatchers.Main).launch {
        // With a null listener nothing is delivered, and the third argument is always null.
        listener?.onError(ErrorMap.API_ERROR.code, ErrorMap.API_ERROR.error, null)
    }
}

fun PriroviaGatewaySdk.transactionErrorInvalidTxnId(mixpanel: MixpanelAPI?, transactionId: String,
                                                     listener: ErrorListener? = null){
    //API 400
    try{
        val map = mapOf("transactionStatus" to "NA",
            "Intent" to "NA",
            "error_code" to ErrorMap.INVALID_TRANSACTION_ID.code,
            "error_message" to ErrorMap.INVALID_TRANSACTION_ID.error)
        registerMixPanelEvent(mixpanel, "SDK - Response to partner", map)
    }catch (e: Exception){
        e.printStackTrace()
        captureSentryMessage(false, e.toString(), "NA", "NA", transactionId)
    }

    // The status is fixed in the text as 400, where transactionErrorApiError takes it as a
    // parameter.
    captureSentryMessage(false,"${ErrorMap.INVALID_TRANSACTION_ID.code} ${ErrorMap.INVALID_TRANSACTION_ID.error}" ,"SGS: API call error 400", null, transactionId)

    CoroutineScope(Dispatchers.Main).launch {
        listener?.onError(ErrorMap.INVALID_TRANSACTION_ID.code, ErrorMap.INVALID_TRANSACTION_ID.error, null)
    }
}
