/*
 * Checks how the logout redirect screen ends for three partner tokens. With no broker, it answers
 * NO_BROKER_ERROR and closes. With the iframe broker, it waits for the redirect-params call, then
 * closes and starts ComplianceDialogActivity; a failed call answers API_ERROR instead. With the
 * plain broker, it starts the dialog at once. The second iframe logout checks that redirect-params
 * is asked only until one call succeeds in the session.
 */
package com.prirovia.gateway

import android.content.Intent
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.screens.common.ComplianceDialogActivity
import com.prirovia.gateway.screens.common.LogoutRedirectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import util.ContextUtils

class LogoutRedirectTest : GatewayTest() {

    /**
     * Starts the screen from the partner activity and builds what it launched, keeping the current
     * session, as the second iframe logout needs.
     */
    private fun logout(): LogoutRedirectActivity {
        LogoutRedirectActivity.start(partnerActivity())
        return nextScreen()
    }

    private fun logout(authToken: String): LogoutRedirectActivity {
        init(authToken)
        // This transaction id is what the dialog later carries as its "url" extra.
        session.transactionId = "txn-connect"
        session.transactionListener = partner
        return logout()
    }

    private fun assertDialogFor(broker: String) {
        // Peeks rather than pops, so the same intent is still there for nextScreen to build
        // afterwards.
        val intent: Intent = application.peekNextStartedActivity()
        assertEquals(ComplianceDialogActivity::class.java.name, intent.component!!.className)
        assertEquals("txn-connect", intent.getStringExtra("url"))
        assertEquals("NON_TRANSACTIONAL_INTENT", intent.getStringExtra("intentType"))
        assertEquals(broker, intent.getParcelableExtra<BrokerConfig>("brokerConfig")!!.broker)
    }

    @Test
    fun noBrokersAnswersNoBrokerError() {
        val screen = logout("partner-nobrokers")
        // With no broker the screen answers and closes synchronously, starting nothing.
        assertEquals(listOf(error(ErrorMap.NO_BROKER_ERROR)), answers)
        assertTrue(screen.isFinishing)
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun iframeBrokerReadsRedirectParamsOnceThenOpensTheDialog() {
        val screen = logout("partner-iframe")
        // The iframe broker first calls redirect-params, so the screen finishes only after that
        // call returns.
        assertTrue(runUntil { screen.isFinishing })
        assertDialogFor("framebroker")
        // The context info of the logout screen is stored in the session.
        assertEquals(ContextUtils.getContextInfo(screen), session.contextInfo)
        assertFalse(nextScreen<ComplianceDialogActivity>().isFinishing)
        // handled once: a second logout goes to the dialog without asking the API
        gateway.failWith("/v1/broker/redirect-params", 500)
        // The second logout finishes without waiting, although the endpoint now fails.
        assertTrue(logout().isFinishing)
        assertDialogFor("framebroker")
        assertTrue(answers.isEmpty())
    }

    @Test
    fun failingRedirectParamsAnswersApiError() {
        gateway.failWith("/v1/broker/redirect-params", 500)
        val screen = logout("partner-iframe")
        assertTrue(runUntil { screen.isFinishing })
        assertEquals(listOf(error(ErrorMap.API_ERROR)), answers)
        assertNull(application.nextStartedActivity)
        // A failed call does not mark the redirect handled.
        assertFalse(session.redirectHandled)
    }

    @Test
    fun plainBrokerOpensTheDialogAtOnce() {
        // The plain broker needs no wait and leaves the redirect unmarked.
        assertTrue(logout("partner-new").isFinishing)
        assertDialogFor("alphabroker")
        assertFalse(session.redirectHandled)
        assertTrue(answers.isEmpty())
    }
}
