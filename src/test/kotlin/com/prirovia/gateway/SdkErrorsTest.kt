/*
 * Checks which ErrorMap entry the partner gets when the SDK fails: before init, for an unknown
 * transaction, and when the status or market-status endpoint answers with a server error. In the
 * HTTP cases the partner's answer holds only the mapped error. The Sentry labels carry the HTTP
 * code together with a generic failure label.
 */
package com.prirovia.gateway

import android.os.Looper
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SdkErrorsTest : GatewayTest() {

    @Test
    fun triggerTransactionBeforeInitAnswersSdkInitErrorAfterTheCallReturns() {
        // Called before any init in this test.
        PriroviaGatewaySdk.triggerTransaction(partnerActivity(), "txn-connect", partner)
        assertTrue(answers.isEmpty())
        // The answer is posted to the main looper, so it only arrives once the looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(error(ErrorMap.SDK_INIT_ERROR)), answers)
        assertEquals(null, application.nextStartedActivity)
    }

    /** Runs the connect flow to its failed status or market request; the screen closes with one answer. */
    private fun failedStatus(transactionId: String, error: ErrorMap, label: String, failed: String = "CA: API call failed") {
        val screen = connect("partner-new", transactionId)
        assertTrue(runUntil { screen.isFinishing && answers.isNotEmpty() })
        assertEquals(listOf(error(error)), answers)
        // Labels are waited for apart from the answer, and containsAll ignores their order and any
        // extra labels.
        assertTrue(runUntil { sentryLabels.containsAll(listOf(label, failed)) })
        assertEquals(null, application.nextStartedActivity)
    }

    @Test
    fun unknownTransactionIdAnswersInvalidTransactionId() {
        // A 400 for an unknown id maps to INVALID_TRANSACTION_ID rather than API_ERROR.
        failedStatus("txn-unknown", ErrorMap.INVALID_TRANSACTION_ID, "SGS: API call error 400")
    }

    @Test
    fun serverErrorOnStatusAnswersApiErrorAndOnlySentryGetsTheHttpCode() {
        gateway.failWith("/v1/transaction/status", 500)
        failedStatus("txn-connect", ErrorMap.API_ERROR, "SGS: API call error 500")
    }

    @Test
    fun serverErrorOnMarketStatusAnswersApiError() {
        gateway.failWith("/v1/market/status", 503)
        // With txn-order the flow reaches the market status check, whose failure has its own
        // generic label.
        failedStatus("txn-order", ErrorMap.API_ERROR, "SGS: API call error 503", "CA: API call failed for Market Status Check")
    }
}
