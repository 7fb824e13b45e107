/*
 * Drives the SDK's connect entry point from start to finish under a fixed clock. Each test calls
 * the base class's connect() to initialise with a partner token, trigger a transaction and build
 * the ConnectActivity that opens. It then runs or advances the main looper and checks three
 * things: what the popup shows, which screen is started next, and what the partner listener was
 * answered. The clock override makes the market-closed branch give the same result on every run.
 */
package com.prirovia.gateway

import android.app.Activity
import android.view.View
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.screens.connect.activity.BrokerChooserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset

class ConnectFlowTest : GatewayTest() {

    // A Saturday noon in Kolkata: the market is closed and takes no after-market orders.
    override fun clock(): Clock = Clock.fixed(Instant.parse("2024-06-01T06:30:00Z"), ZoneOffset.UTC)

    @Test
    fun newUserSeesThePopupThenTheBrokerChooserAfterThreeSeconds() {
        val screen = connect("partner-popup", "txn-connect")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.scgateway_ll_gateway_connect_popup).visibility)
        assertEquals("Connect to Demo Gateway", screen.text(R.id.scgateway_tv_gateway_connect_popup_title))
        assertEquals("Choose your broker to link it with Demo Gateway",
            screen.text(R.id.scgateway_tv_gateway_connect_popup_message))
        // Waits until the transaction lookup has set the session type, so the 3000 ms count below
        // starts from a known point.
        assertTrue(runUntil { session.transactionType == "CONNECT" })
        // 2999 ms shows nothing yet, and one more millisecond shows the chooser, so the delay is
        // exactly 3000 ms. A different delay fails one of the two checks.
        idleFor(2999)
        assertNull(application.peekNextStartedActivity())
        idleFor(1)
        assertTrue(nextScreen<Activity>() is BrokerChooserActivity)
        assertTrue(screen.isFinishing)
        // Moving on to the chooser does not answer the partner.
        assertTrue(answers.isEmpty())
    }

    @Test
    fun expiredOrNoLongerInitializedTransactionEndsWithTransactionExpiredBefore() {
        // Both transaction ids run in one test, so answers collects one entry per connect and must
        // end up holding two identical errors.
        for (transactionId in listOf("txn-expired", "txn-done")) {
            val screen = connect("partner-new", transactionId)
            assertTrue(runUntil { screen.isFinishing })
        }
        assertEquals(List(2) { error(ErrorMap.TRANSACTION_EXPIRED_BEFORE) }, answers)
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun connectedUserGetsConnectWithItsBrokerAndToken() {
        val connected = "success CONNECT {\"broker\":\"betabroker\",\"priroviaAuthToken\":\"partner-connected\"}"
        // With an empty transaction id, a connected user's screen is already finishing right after
        // setup, without running the looper, and it answers success with the broker and token.
        assertTrue(connect("partner-connected", "").isFinishing)
        assertEquals(listOf(connected), answers)
        // With a transaction id, the popup first names the connected broker, and the same success
        // answer arrives only after the looper runs.
        val screen = connect("partner-connected", "txn-connect")
        assertEquals("Demo Gateway will use your connected Beta Broker account",
            screen.text(R.id.scgateway_tv_gateway_connect_popup_message))
        assertTrue(runUntil { screen.isFinishing })
        assertEquals(listOf(connected, connected), answers)
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun orderWhileTheMarketIsClosedIsCancelledAndAnswersMarketClosed() {
        val screen = connect("partner-new", "txn-order")
        // Waits for both the screen closing and the gateway marking the transaction CANCELLED,
        // because either may happen first.
        assertTrue(runUntil { screen.isFinishing && gateway.transactionStatus("txn-order") == "CANCELLED" })
        assertEquals(listOf(error(ErrorMap.MARKET_CLOSED_ERROR)), answers)
        // The session keeps the type and the amo flag exactly as the gateway returned them for
        // this order transaction.
        assertEquals("sst", session.transactionType)
        assertEquals(true, session.transactionConfig?.amo)
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun backAnswersClosedBrokerChooserAndTheChooserNeverOpens() {
        val screen = connect("partner-popup", "txn-connect")
        // Back is pressed only after the lookup has finished, while the 3000 ms chooser launch is
        // pending.
        assertTrue(runUntil { session.transactionType != null })
        screen.onBackPressed()
        assertEquals(listOf(error(ErrorMap.CLOSED_BROKER_CHOOSER)), answers)
        assertTrue(screen.isFinishing)
        // Idling the full 3000 ms after back shows that the pending chooser launch was dropped,
        // not merely delayed.
        idleFor(3000)
        assertNull(application.nextStartedActivity)
    }
}
