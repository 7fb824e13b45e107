package com.prirovia.gateway.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.prirovia.gateway.data.listeners.DataListener
import com.prirovia.gateway.data.listeners.TransactionResponseListener
import com.prirovia.gateway.data.models.InitialisationResponse
import com.prirovia.gateway.data.models.TransactionResult
import com.prirovia.gateway.data.requests.InitRequest
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayStandIn
import java.io.File

/**
 * A partner app, with Robolectric as its Android: it starts the gateway stand-in, points the SDK
 * at it, inits with its auth token and starts a transaction, then opens each screen the SDK asks
 * for until one waits for the user. Tokens and transaction ids: stubs/gateway/gateway-data.json.
 */
@RunWith(RobolectricTestRunner::class)
class PartnerAppExample {

    /**
     * Each value can be overridden as a JVM system property; otherwise the default is used.
     */
    private val authToken = System.getProperty("example.authToken", "partner-new")
    private val transactionId = System.getProperty("example.transactionId", "txn-connect")

    @Test
    fun run() {
        val gateway = GatewayStandIn(File("stubs/gateway/gateway-data.json"))
        PriroviaGatewaySdk.baseUrl = gateway.start()
        println("Gateway stand-in at ${PriroviaGatewaySdk.baseUrl}")
        // Set by whichever init callback fires on the main thread; runUntil polls it.
        var answered = false
        PriroviaGatewaySdk.init(InitRequest(authToken), object : DataListener<InitialisationResponse> {
            override fun onSuccess(response: InitialisationResponse) {
                println("init: success, gateway ${response.gatewayName}, user ${response.userStatus}")
                answered = true
            }

            override fun onFailure(errorCode: Int, errorMessage: String, data: String?) {
                println("init: failure $errorCode $errorMessage ($data)")
                answered = true
            }
        })
        // Without this wait, triggerTransaction could still see no init response in the session
        // and answer with an error instead of opening a screen.
        runUntil { answered }

        // A plain Activity acts as the partner screen; it only serves as the context that starts
        // the SDK's first activity.
        val partner = Robolectric.buildActivity(Activity::class.java).setup().get()
        PriroviaGatewaySdk.triggerTransaction(partner, transactionId, object : TransactionResponseListener {
            override fun onSuccess(transactionResult: TransactionResult) = println("partner listener: success $transactionResult")

            override fun onError(errorCode: Int, errorMessage: String, data: String?) =
                println("partner listener: error $errorCode $errorMessage ${data ?: ""}")
        })

        // Robolectric records started intents instead of launching them. nextStartedActivity
        // removes the oldest recorded intent, while peekNextStartedActivity only looks at it.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var intent = application.nextStartedActivity
        while (intent != null) {
            // Passing the intent makes its extras visible in onCreate; setup drives the activity
            // through its lifecycle up to resumed and visible.
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            // A screen counts as done once it finishes or starts another screen; the round cap in
            // runUntil stops a screen that waits for input from blocking the loop.
            runUntil { screen.isFinishing || application.peekNextStartedActivity() != null }
            println("screen ${screen.javaClass.simpleName}${if (screen.isFinishing) " (finished)" else ""}")
            visibleTexts(screen.window.decorView).forEach { println("  $it") }
            intent = application.nextStartedActivity
            if (intent == null && !screen.isFinishing) println("waits for the user")
        }
        gateway.stop()
    }

    /**
     * Walks the view tree depth first and skips hidden views with their children. A ListView is
     * read through its adapter, so every adapter item is printed.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ListView -> (0 until view.adapter.count).map { "- ${view.adapter.getItem(it)}" }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs the main looper until the condition holds, while the SDK's network calls run in the
     * background; at most five seconds.
     */
    private fun runUntil(condition: () -> Boolean) {
        var rounds = 0
        // 250 rounds of 20 ms each make the five seconds. The condition is checked before every
        // round, so a condition that already holds costs no sleep.
        while (!condition() && rounds++ < 250) {
            // Runs the tasks queued on the main looper, such as the withContext(Dispatchers.Main)
            // blocks that deliver listener answers.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
