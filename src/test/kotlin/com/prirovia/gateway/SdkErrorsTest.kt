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
        PriroviaGatewaySdk.triggerTransaction(partnerActivity(), "txn-connect", partner)
        assertTrue(answers.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error ${ErrorMap.SDK_INIT_ERROR.code} ${ErrorMap.SDK_INIT_ERROR.error} null"), answers)
        assertEquals(null, application.nextStartedActivity)
    }
}
