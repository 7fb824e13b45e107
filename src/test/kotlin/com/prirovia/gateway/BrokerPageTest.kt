/*
 * Tests with Robolectric how a broker's login page is opened and what the partner hears when the
 * user comes back. Helpers drive a flow from session init through the broker chooser and consent
 * dialog to the transaction screen. Others register a browser with a custom-tabs service in the
 * package manager, build proxy fakes and open redirect deep links. Each test checks the intent
 * started next, such as a browser tab, the web view screen or a view intent, and the list of
 * answers recorded for the partner.
 */
package com.prirovia.gateway

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.support.customtabs.ICustomTabsService
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsService
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.common.GenericWebViewActivity
import com.prirovia.gateway.screens.common.RedirectActivity
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

class BrokerPageTest : GatewayTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The main looper's shadow runs posted work and advances the clock, as idleFor does in the
     * install-error test.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val browser = "org.example.browser"
    private val page = "https://broker.example/login?next=home"
    /**
     * A getter, so it is rebuilt from baseUrl each time a test reads it.
     */
    private val loginUrl get() = "${PriroviaGatewaySdk.baseUrl}broker/alphabroker/login?transactionId=txn-connect"

    /**
     * Registers one package both for a view intent on http and for the custom-tabs connection
     * service, so lookups of either find it.
     */
    private fun installBrowser() = shadowOf(app.packageManager).run {
        addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = browser } })
        addResolveInfoForIntent(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = browser } })
    }

    /** init, the chooser's first broker, then the consent dialog's button: the page's screen. */
    private fun brokerPage(button: Int, transactionId: String = "txn-connect"): ActivityController<TransactionProcessActivity> {
        // Starts with "partner-new" as the auth token and picks the first listed broker.
        chooser("partner-new", transactionId).findViewById<ListView>(R.id.broker_list)!!.performItemClick(null, 0, 0)
        nextScreen<Activity>()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs what the dialog button posted on the main looper before the transaction screen's
        // intent is read.
        looper.idle()
        // The transaction screen is built from the intent that the dialog choice started, and is
        // brought up to resumed.
        return Robolectric.buildActivity(TransactionProcessActivity::class.java, application.nextStartedActivity).setup()
    }

    /** Boolean methods answer [yes], Uri methods the page, others null. */
    private fun <T> fake(type: Class<T>, yes: Boolean): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ ->
        when (m.returnType) { java.lang.Boolean.TYPE -> yes; Uri::class.java -> Uri.parse(page); else -> null } })

    /**
     * Pausing and resuming stands for the user returning from the broker page. The result is
     * whether runUntil sees the screen finishing.
     */
    private fun ActivityController<TransactionProcessActivity>.comeBack(): Boolean {
        pause().resume()
        return runUntil { get().isFinishing }
    }

    private fun redirect(openType: String?): ActivityController<RedirectActivity> {
        // The page is URL-encoded, so its colon, slashes, ? and = survive inside the url
        // parameter, e.g. "https%3A%2F%2Fbroker.example%2Flogin%3Fnext%3Dhome". openType is
        // appended only when given.
        val link = "priroviagateway://redirect?url=" + URLEncoder.encode(page, "UTF-8") +
            (openType?.let { "&openType=$it" } ?: "")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Resolving through the package manager first checks that the manifest routes this link to
        // RedirectActivity before the screen is built directly.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(RedirectActivity::class.java.name, target)
        return Robolectric.buildActivity(RedirectActivity::class.java, intent).setup()
    }

    @Test
    fun completedBrokerPageAnswersSuccessWithTheTransactionData() {
        installBrowser()
        val screen = brokerPage(DialogInterface.BUTTON_POSITIVE)
        val tab = application.nextStartedActivity
        // With consent given and a custom-tabs browser installed, the login page opens as a tab in
        // that browser.
        assertEquals(browser to loginUrl, tab.`package` to tab.dataString)
        // Visits the login page the way the browser would, before the screen comes back.
        URL(tab.dataString).readText()
        assertTrue(screen.comeBack())
        // Exactly one answer is expected; after "success CONNECT " it holds the transaction data
        // as JSON.
        val data = JSONObject(answers.single().removePrefix("success CONNECT "))
        assertEquals("alphabroker", data.getString("broker"))
        assertEquals("txn-connect", data.getString("transactionId"))
    }

    @Test
    fun abandonedBrokerPageAnswersUserCancelled() {
        installBrowser()
        val screen = brokerPage(DialogInterface.BUTTON_NEGATIVE)
        val webView = application.nextStartedActivity
        // Declining consent opens the login page in the web view screen, passed as the URL extra,
        // although a browser is installed.
        assertEquals(GenericWebViewActivity::class.java.name to loginUrl, webView.component!!.className to webView.getStringExtra("URL"))
        assertTrue(screen.comeBack())
        // Coming back without visiting the page gives only a user-cancelled error.
        assertEquals(listOf(error(ErrorMap.USER_CANCELLED)), answers)
    }

    @Test
    fun connectWithoutTransactionAnswersConnectOnceTheBrokerPageConnectedTheSession() {
        // With an empty transaction id, the first round comes back without visiting the page.
        assertTrue(brokerPage(DialogInterface.BUTTON_NEGATIVE, "").comeBack()) // page left unvisited
        // Takes the first round's web view intent off the queue, so the next read gets the second
        // round's.
        application.nextStartedActivity
        val screen = brokerPage(DialogInterface.BUTTON_NEGATIVE, "")
        val login = application.nextStartedActivity.getStringExtra("URL")
        // Without a transaction, the login URL carries the session's gateway token where the
        // transaction id was.
        assertEquals(loginUrl.replace("transactionId=txn-connect", "gatewayToken=" + session.init!!.gatewayToken), login)
        URL(login).readText()
        assertTrue(screen.comeBack())
        // Answers keep their order: the first round's cancel, then CONNECT with the broker and
        // auth token as JSON.
        assertEquals(listOf(error(ErrorMap.USER_CANCELLED),
            "success CONNECT {\"broker\":\"alphabroker\",\"priroviaAuthToken\":\"partner-new\"}"), answers)
    }

    @Test
    fun urlOrNonTransactionalIntentOnlyOpensThePage() {
        // The session is filled directly here, skipping the chooser and consent dialog.
        init("partner-new")
        session.transactionId = "txn-connect"
        session.transactionListener = partner
        session.selectedBroker = session.brokerConfigs[0]
        // consent given but no custom-tabs browser installed: the web view
        for ((url, intentType, opened) in listOf(Triple(page, "CONNECT", page),
                Triple("txn-connect", "NON_TRANSACTIONAL_INTENT", loginUrl))) {
            // For CONNECT the first argument is opened as given. For NON_TRANSACTIONAL_INTENT it
            // is a transaction id, and the broker's login URL opens instead.
            TransactionProcessActivity.start(partnerActivity(), url, intentType, true)
            val screen = Robolectric.buildActivity(TransactionProcessActivity::class.java, application.nextStartedActivity).setup()
            assertEquals(opened, application.nextStartedActivity.getStringExtra("URL"))
            assertTrue(screen.comeBack())
        }
        // Neither intent type answers the partner, even after its screen finishes.
        assertTrue(answers.isEmpty())
    }

    @Test
    fun customTabOpensAtOnceWhenASessionExistsAndComingBackClosesIt() {
        installBrowser()
        // Its boolean methods all return true, so warmup and newSession report success.
        val service = fake(ICustomTabsService::class.java, true)
        // Binding the browser's tabs service returns this binder, whose queryLocalInterface hands
        // back the fake.
        application.setComponentNameAndServiceForBindService(ComponentName(browser, "Tabs"),
            object : Binder() { override fun queryLocalInterface(d: String) = service })
        val screen = redirect(null)
        // Lets the service connection posted to the main looper arrive, so the tab opens.
        looper.idle()
        val tab = application.nextStartedActivity
        assertEquals(browser to page, tab.`package` to tab.dataString)
        // Returning from the tab finishes the redirect screen.
        assertTrue(screen.pause().resume().get().isFinishing)
    }

    @Test
    fun missingCustomTabsBrowserAnswersInstallErrorAfterThreeSeconds() {
        session.transactionListener = partner
        // The tabs service cannot be bound, as when no suitable browser is installed.
        application.declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        val screen = redirect("customtab").get()
        // Nothing is answered after 2.9 s. After 3.1 s in all the install error has been sent, so
        // the wait lies between the two.
        looper.idleFor(Duration.ofMillis(2900))
        assertTrue(answers.isEmpty())
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("error 4005 Please install Google Chrome to continue. null"), answers)
        assertTrue(screen.isFinishing)
        // No activity is started on this path.
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun webviewBrowserAndOtherOpenTypes() {
        // webview starts the web view screen with the page as the URL extra, and browser starts a
        // view intent with the page as data. An unknown openType starts nothing. Each case
        // finishes the redirect screen.
        for ((openType, expected) in listOf("webview" to GenericWebViewActivity::class.java.name,
                "browser" to Intent.ACTION_VIEW, "other" to null)) {
            val screen = redirect(openType).get()
            val opened = application.nextStartedActivity
            assertEquals(openType, expected, opened?.component?.className ?: opened?.action)
            // opened?.let { page } expects the page only when something was started, and null
            // otherwise.
            assertEquals(openType, opened?.let { page }, opened?.getStringExtra("URL") ?: opened?.dataString)
            assertTrue(openType, screen.isFinishing)
        }
        session.transactionListener = partner
        // checkActivities(true) makes starting an unresolvable activity throw, so the view intent
        // for browser fails.
        application.checkActivities(true) // no browser: the partner hears of it
        redirect("browser")
        // The failed browser start gives the same install error as the missing tabs service.
        assertEquals(listOf("error 4005 Please install Google Chrome to continue. null"), answers)
    }

    @Test
    fun webViewLoadsItsUrlPopsUpWindowsAndClosesOnErrors() {
        // Builds the web view screen from an intent with only the URL extra.
        fun open(url: String) = Robolectric.buildActivity(GenericWebViewActivity::class.java,
            Intent(app, GenericWebViewActivity::class.java).putExtra("URL", url)).setup().get()
        val screen = open(page)
        val web = screen.mainWebView
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        val transport = web.WebViewTransport()
        // Asks the chrome client for a new window from a user gesture, passing a transport message
        // as WebView does.
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport))
        val popUp = screen.newTabWebView
        // The pop-up is handed back through the transport and added as the container's third
        // child.
        assertEquals(popUp to popUp, transport.webView to screen.binding.webViewContainer.getChildAt(2))
        shadowOf(popUp).webChromeClient.onCloseWindow(popUp)
        // Closing the window leaves the pop-up GONE.
        assertEquals(View.GONE, popUp.visibility)
        for (mainFrame in listOf(false, true)) { // only a failing page closes it
            // The fake answers isForMainFrame with mainFrame, so the first pass is a sub-resource
            // error and the second a main-frame one.
            shadowOf(web).webViewClient.onReceivedError(web, fake(WebResourceRequest::class.java, mainFrame),
                object : WebResourceError() { override fun getErrorCode() = 0; override fun getDescription() = "" })
            assertEquals(mainFrame, screen.isFinishing)
        }
        // A handler made through Shadow records whether cancel was called.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        val ssl = open(page)
        shadowOf(ssl.mainWebView).webViewClient.onReceivedSslError(ssl.mainWebView, handler, null)
        // An SSL error cancels the handler and finishes the screen.
        assertTrue(shadowOf(handler).wasCancelCalled() && ssl.isFinishing)
    }
}
