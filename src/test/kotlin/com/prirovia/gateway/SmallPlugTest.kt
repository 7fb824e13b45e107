/*
 * Drives SmallPlugActivity under Robolectric, launched through PriroviaGatewaySdk.launchSmallPlug
 * with the intent passed through a parcel. The tests cover header styling from the partner props
 * and the one-time reveal after the page commits. They also cover the AndroidBridge interface
 * (init info, lead gen, and transactions whose results go back to the page), the three ways the
 * screen closes, where links and pop-ups go, and back handling. launch stores the screen, and
 * webView, bridge and view read it on each use, so after a relaunch they follow the newest screen.
 */
package com.prirovia.gateway

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcel
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.portal.SmallplugPartnerProps
import com.prirovia.gateway.screens.connect.activity.ConnectActivity
import com.prirovia.gateway.screens.leadgen.activity.LeadGenActivity
import com.prirovia.gateway.screens.smallplug.activity.SmallPlugActivity
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

class SmallPlugTest : GatewayTest() {

    /**
     * Set only by launch, so every helper below needs a launch first.
     */
    private lateinit var screen: SmallPlugActivity
    private val webView get() = screen.findViewById<WebView>(R.id.smallplug_webview)
    /**
     * The interface the page calls, as registered on the web view under the name AndroidBridge.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as SmallPlugActivity.JavascriptBridge
    /**
     * The answer the partner gets whenever the screen closes, as the close and back tests expect
     * it.
     */
    private val closed = "success TRANSACTION null"
    /**
     * The URL every launch loads; it ends with the gateway name that getInitInfo reports.
     */
    private val page = "https://smallplug.gateway.example/demogateway"

    private fun launch(props: SmallplugPartnerProps? = null) {
        PriroviaGatewaySdk.launchSmallPlug(partnerActivity(), props, partner)
        val parcel = Parcel.obtain() // the Intent reaches the screen as a parcel
        // nextStartedActivity removes the intent that launchSmallPlug started, so each launch
        // reads its own.
        application.nextStartedActivity.writeToParcel(parcel, 0)
        // Rewinds the parcel so the intent is read from its start.
        parcel.setDataPosition(0)
        val intent = Intent.CREATOR.createFromParcel(parcel)
        // setup runs the screen through create, start and resume.
        screen = Robolectric.buildActivity(SmallPlugActivity::class.java, intent).setup().get()
    }

    private fun view(id: Int) = screen.findViewById<View>(id)

    /**
     * Yields the JSON argument of the last handleAndroidResponse call, or null when the last URL
     * is anything else; for javascript:window.handleAndroidResponse({"success":true}); it returns
     * {"success":true}.
     */
    private fun pageAnswer(): JSONObject? = shadowOf(webView).lastLoadedUrl
        .takeIf { it.startsWith("javascript:window.handleAndroidResponse(") }
        ?.let { JSONObject(it.substringAfter("(").substringBeforeLast(");")) }

    @Test
    fun partnerPropsStyleTheHeaderThenThePageLoadsAndIsRevealedOnce() {
        launch()
        assertTrue(screen.isFinishing) // no session: no gateway name
        init("partner-new")
        // Each case pairs props with the expected back tint and header colour: an unparsable back
        // colour falls back to white and a null header colour to #2F363F.
        val cases = listOf(
            SmallplugPartnerProps("#112233", 0.5, "#445566", 0.25) to listOf(0xFF445566.toInt(), 0xFF112233.toInt()),
            SmallplugPartnerProps(null, 0.75, "not-a-colour", 0.8) to listOf(Color.WHITE, Color.parseColor("#2F363F")))
        for ((props, colours) in cases) {
            launch(props)
            val back = view(R.id.back_button)
            val tint = ReflectionHelpers.getField<ColorStateList>(back.background.constantState, "mTint")
            assertEquals(colours[0], tint.defaultColor)
            // Opacities are given as Double and must come out as the view's float alpha.
            assertEquals(props.backIconOpacity.toFloat(), back.alpha)
            val header = view(R.id.header_background)
            assertEquals(colours[1], (header.background as ColorDrawable).color)
            assertEquals(props.headerOpacity.toFloat(), header.alpha)
            assertEquals(page, shadowOf(webView).lastLoadedUrl)
        }
        // These stay hidden after the load until the reveal.
        val revealed = listOf(R.id.header_layout, R.id.smallplug_webview, R.id.smallplug_card_view, R.id.web_view_bg)
        shadowOf(webView).webViewClient.onPageCommitVisible(webView, page)
        // At 1499 ms after the commit none of the four is visible; at 2500 ms all are.
        idleFor(1499)
        assertTrue(revealed.none { view(it).visibility == View.VISIBLE })
        idleFor(1001)
        assertEquals(List(4) { View.VISIBLE }, revealed.map { view(it).visibility })
        view(R.id.web_view_bg).visibility = View.GONE // a second reveal would show it again
        // A second commit must not reveal again, so web_view_bg stays gone.
        shadowOf(webView).webViewClient.onPageCommitVisible(webView, page)
        idleFor(2000)
        assertEquals(View.GONE, view(R.id.web_view_bg).visibility)
    }

    @Test
    fun bridgeGivesInitInfoAndOpensLeadGen() {
        init("partner-new")
        launch()
        // getInitInfo returns a JSON string whose token comes from the session's init.
        val info = JSONObject(bridge.getInitInfo())
        assertEquals(session.init!!.gatewayToken, info.getString("gatewayToken"))
        assertEquals(listOf("demogateway", "NEW_USER", "3.6.4"),
            listOf("gatewayName", "userStatus", "sdkVersion").map { info.getString(it) })
        // The one-argument form takes a JSON string; even an empty object starts LeadGenActivity.
        bridge.smallplugHandleIntent("{}")
        assertEquals(LeadGenActivity::class.java.name, application.nextStartedActivity.component!!.className)
    }

    @Test
    fun transactionThroughTheBridgeIsAnsweredToThePage() {
        init("partner-connected")
        launch()
        // What the page receives on success for this partner, the same for every intent type.
        val connected = """{"broker":"betabroker","priroviaAuthToken":"partner-connected"}"""
        // Two connects, one with an empty id and one with an expired id, then a transaction and an
        // order.
        for ((type, transactionId) in listOf("CONNECT" to "", "TRANSACTION" to "txn-connect", "CONNECT" to "txn-expired",
                "ORDER" to "txn-connect")) {
            if (type == "ORDER") gateway.failWith("/v1/session/init", 500) // the page still hears the result
            // Kept to see whether the intent ran init again.
            val token = session.init!!.gatewayToken
            // Clears lastLoadedUrl so pageAnswer cannot return the previous case's answer.
            webView.loadUrl("about:blank")
            bridge.smallplugHandleIntent(type, transactionId)
            // Each intent starts ConnectActivity, and building it runs the flow.
            nextScreen<ConnectActivity>()
            assertTrue(runUntil { pageAnswer() != null })
            val answer = pageAnswer()!!
            // An expired transaction fails, and its response is the code and text of
            // TRANSACTION_EXPIRED_BEFORE as a JSON string.
            if (transactionId == "txn-expired") {
                val error = ErrorMap.TRANSACTION_EXPIRED_BEFORE
                assertFalse(answer.getBoolean("success"))
                assertEquals("{\"errorCode\":${error.code},\"error\":\"${error.error}\"}", answer.getString("response"))
            } else {
                assertTrue(answer.getBoolean("success"))
                assertEquals(connected, answer.getString("response"))
                // any other success re-runs init: a new gateway token
                assertEquals(type != "TRANSACTION", session.init!!.gatewayToken == token)
            }
        }
        // Every result went to the page, none to the partner.
        assertTrue(answers.isEmpty())
    }

    @Test
    fun closeCloseButtonAndSslErrorAnswerThePartnerAndClose() {
        init("partner-new")
        var cancelled = false
        // Records whether the screen cancels the SSL error instead of proceeding.
        val ssl = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        val ways = listOf<() -> Unit>(
            { bridge.closeSmallplug() },
            { view(R.id.close_button).performClick() },
            { shadowOf(webView).webViewClient.onReceivedSslError(webView, ssl, null) })
        // Each way gets a fresh screen, finishes it and adds one closed answer, hence three in
        // all.
        for (way in ways) {
            launch()
            way()
            assertTrue(screen.isFinishing)
        }
        assertTrue(cancelled)
        assertEquals(List(3) { closed }, answers)
    }

    @Test
    fun popUpPhoneAndMailLinksLeaveTheWebView() {
        init("partner-new")
        launch()
        // onCreateWindow must put the pop-up web view into the transport carried by the message
        // and return true.
        val transport = webView.WebViewTransport()
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popUp = transport.webView
        // A link in the pop-up is not loaded there but handed to TransactionProcessActivity as a
        // non-transactional intent.
        assertTrue(shadowOf(popUp).webViewClient.shouldOverrideUrlLoading(popUp, "https://help.gateway.example/faq"))
        val intent = application.nextStartedActivity
        assertEquals(listOf(TransactionProcessActivity::class.java.name, "https://help.gateway.example/faq", "NON_TRANSACTIONAL_INTENT"),
            listOf(intent.component!!.className, intent.getStringExtra("url"), intent.getStringExtra("intentType")))
        // Phone and mail links open the dialer and mail app, and other hosts get a view intent. A
        // page under the SmallPlug URL stays in the web view and starts nothing.
        val links = listOf("tel:+911234567890" to Intent.ACTION_DIAL, "mailto:help@gateway.example" to Intent.ACTION_SENDTO,
            "$page/next" to null, "https://other.example/" to Intent.ACTION_VIEW)
        for ((link, action) in links) {
            // WebResourceRequest is an interface, so a proxy answers getUrl and returns null for
            // any other method.
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java))
                { _, method, _ -> if (method.name == "getUrl") Uri.parse(link) else null } as WebResourceRequest
            // The override returns true exactly when the link leaves the web view.
            assertEquals(action != null, shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
            val started = application.nextStartedActivity
            assertEquals(action, started?.action)
            assertEquals(action?.let { link }, started?.dataString)
        }
    }

    @Test
    fun backWalksTheWebHistoryThenNeedsASecondPressWithinThreeSeconds() {
        init("partner-new")
        launch()
        // Two history entries let the first back press go back instead of asking to exit.
        listOf(page, "$page/funds").forEach { shadowOf(webView).pushEntryToHistory(it) }
        screen.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(ShadowToast.getLatestToast())
        // With no history left, the press only warns.
        screen.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        Thread.sleep(3000) // the screen reads the wall clock
        // Three seconds on, the press counts as a first press again: a second toast, and the
        // screen stays.
        screen.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(screen.isFinishing)
        // Within three seconds of the warning the screen closes and the partner gets the closed
        // answer once.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertEquals(listOf(closed), answers)
    }
}
