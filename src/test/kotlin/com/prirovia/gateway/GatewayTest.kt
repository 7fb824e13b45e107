/*
 * Shared base of the Robolectric tests. Before each test it builds a gateway from the JSON data
 * file with the subclass's clock, and points the SDK's base URL at what the gateway's start()
 * returns. It also resets the session fields the tests touch on the GatewayCore singleton, and
 * routes Sentry events into sentryLabels while dropping them. Helpers chain as init, then connect,
 * then chooser. Each helper builds the next screen through nextScreen from the intent Robolectric
 * recorded. runUntil and idleFor drive the main looper, and partner answers pile up in answers in
 * arrival order.
 */
package com.prirovia.gateway

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.data.listeners.DataListener
import com.prirovia.gateway.data.listeners.TransactionResponseListener
import com.prirovia.gateway.data.models.InitialisationResponse
import com.prirovia.gateway.data.models.TransactionResult
import com.prirovia.gateway.data.requests.InitRequest
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.connect.activity.BrokerChooserActivity
import com.prirovia.gateway.screens.connect.activity.ConnectActivity
import core.GatewayCore
import io.sentry.Sentry
import io.sentry.SentryOptions
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayStandIn
import java.io.File
import java.time.Clock
import java.time.Duration

/** Base of the tests: a fresh gateway stand-in and session each test; answers and Sentry reports recorded. */
@RunWith(RobolectricTestRunner::class)
abstract class GatewayTest {
    lateinit var gateway: GatewayStandIn
    /**
     * A getter, so every use reads the current singleton's session data.
     */
    val session get() = GatewayCore.getInstance().getSessionData()
    val answers = mutableListOf<String>()
    val sentryLabels = mutableListOf<String>()
    /**
     * nextStartedActivity consumes the recorded intent, while peekNextStartedActivity leaves it
     * for a later read.
     */
    val application get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The partner's listener: each answer as "success RESULT data" or "error CODE message data". */
    val partner = object : TransactionResponseListener {
        override fun onSuccess(transactionResult: TransactionResult) {
            // A null data prints as "null", which is what error() expects.
            answers += "success ${transactionResult.result} ${transactionResult.data}"
        }

        override fun onError(errorCode: Int, errorMessage: String, data: String?) {
            answers += "error $errorCode $errorMessage $data"
        }
    }

    /**
     * Subclasses override this to pin time-dependent gateway answers.
     */
    open fun clock(): Clock = Clock.systemUTC()

    @Before
    fun startGateway() {
        gateway = GatewayStandIn(File("stubs/gateway/gateway-data.json"), clock())
        PriroviaGatewaySdk.baseUrl = gateway.start()
        session.apply {
            // The session lives on a singleton that outlasts a single test, so every field is
            // cleared here. Otherwise state from one test would leak into the next.
            authToken = null; init = null; transactionId = ""; transactionListener = null; smallPlugListener = null
            transactionType = null; pollStatusResponse = null; orderConfig = null; transactionConfig = null
            selectedBroker = null; contextInfo = null; redirectHandled = false; fivePaisaUserSession = null
        }
        Sentry.init { options: SentryOptions ->
            options.dsn = "http://key@127.0.0.1:9/1"
            // Returning null drops each event after its message is recorded, so nothing is sent.
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                sentryLabels += event.message?.formatted.orEmpty()
                null
            }
        }
    }

    @After
    fun stopGateway() {
        gateway.stop()
        // Closing Sentry lets the next test's init start from scratch.
        Sentry.close()
    }

    /** Runs the main looper until the condition holds, or about five seconds have passed. */
    fun runUntil(condition: () -> Boolean): Boolean {
        var rounds = 0
        // Stops after 250 rounds of 20 ms sleep, about five seconds plus idle time. The condition
        // is checked before each round.
        while (!condition() && rounds++ < 250) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Returns the last check rather than throwing, so the caller decides how to assert.
        return condition()
    }

    /**
     * Advances the looper's clock by ms, running every delayed post that comes due in that time.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Matches the string onError produces when data is null.
     */
    fun error(error: ErrorMap) = "error ${error.code} ${error.error} null"

    fun init(authToken: String) {
        // The listener sets done on the main looper, so runUntil must keep idling it.
        var done = false
        PriroviaGatewaySdk.init(InitRequest(authToken), object : DataListener<InitialisationResponse> {
            override fun onSuccess(response: InitialisationResponse) {
                done = true
            }

            // Any init failure fails the test with the gateway's message.
            override fun onFailure(errorCode: Int, errorMessage: String, data: String?) = throw AssertionError(errorMessage)
        })
        assertTrue(runUntil { done })
    }

    fun partnerActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun connect(authToken: String, transactionId: String): ConnectActivity {
        init(authToken)
        PriroviaGatewaySdk.triggerTransaction(partnerActivity(), transactionId, partner)
        return nextScreen()
    }

    fun chooser(authToken: String, transactionId: String): BrokerChooserActivity {
        connect(authToken, transactionId)
        // Polls without consuming, so nextScreen can still take the intent.
        assertTrue(runUntil { application.peekNextStartedActivity() != null })
        return nextScreen()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString().trim()

    /** Builds and starts the next screen the SDK asked Android to open. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> nextScreen(): T {
        val intent = application.nextStartedActivity ?: throw AssertionError("no screen was started")
        // The cast is unchecked. A wrong T shows up as a ClassCastException where the caller uses
        // the result.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }
}
