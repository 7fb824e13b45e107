package com.prirovia.gateway.screens.transaction.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.ViewModelProvider
import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.common.GenericWebViewActivity
import core.GatewayCore
import customtabs.CustomTabsPackages
import factory.AppViewModelFactory
import viewmodel.ConnectViewModel
import javax.inject.Inject

/**
 * Opens a page: a url as it is, or for a transaction id (none: a connect) the selected broker's
 * login page for it; in a custom tab when the user consented to the browser, else in the SDK's web
 * view. When the user comes back, the transaction's status, or for a connect the session read
 * again, answers the partner.
 */
class TransactionProcessActivity : AppCompatActivity() {

    /**
     * Set by AppComponent.inject in onCreate; reading viewModel before that fails on the
     * uninitialised lateinit.
     */
    @Inject
    lateinit var viewModelFactory: AppViewModelFactory

    /**
     * Lazy, so the factory is first used on access, after injection.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[ConnectViewModel::class.java]
    }

    /**
     * Becomes true at the first pause, so the resume right after onCreate is not treated as a
     * return.
     */
    private var pageLeft = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so viewModelFactory is set before any other activity
        // code runs.
        GatewayCore.getInstance().getAppComponent().inject(this)
        super.onCreate(savedInstanceState)
        // The url extra is required; start always puts one.
        val url = intent.getStringExtra("url")!!
        val session = GatewayCore.getInstance().getSessionData()
        // Example: url txn-1 becomes the login URL with transactionId=txn-1. An empty url with a
        // transactional intent type gets gatewayToken instead, while under
        // NON_TRANSACTIONAL_INTENT it gets an empty transactionId. An http or https url is used
        // unchanged.
        val pageUrl = if (isTransaction(url)) {
            Uri.parse(session.selectedBroker?.baseLoginURL).buildUpon().apply {
                if (isConnect(url)) appendQueryParameter("gatewayToken", session.init?.gatewayToken)
                else appendQueryParameter("transactionId", url)
            }.build().toString()
        } else url
        // The package is looked up only on Android 11 and above; below that it stays null.
        val customTabPackage = if (requiresCustomTabsPackage()) CustomTabsPackages.findPackage(this) else null
        // Example: with consent on Android 11 but no browser serving custom tabs, the page opens
        // in the web view, as it does in every case without consent.
        if (intent.getBooleanExtra("consentApplied", false) && (customTabPackage != null || !requiresCustomTabsPackage())) {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            // setPackage(null) leaves the target open, so on older versions the system picks the
            // browser.
            customTabsIntent.intent.setPackage(customTabPackage)
            customTabsIntent.launchUrl(this, Uri.parse(pageUrl))
        } else {
            // Note the uppercase URL key, unlike this screen's own url extra.
            startActivity(Intent(this, GenericWebViewActivity::class.java).putExtra("URL", pageUrl))
        }
    }

    override fun onPause() {
        super.onPause()
        // Any pause, including the one when the page opens over this screen, arms the return
        // handling.
        pageLeft = true
    }

    override fun onResume() {
        super.onResume()
        // Only a resume that follows a pause counts as a return from the page.
        if (pageLeft) onReturnFromPage()
    }

    private fun onReturnFromPage() {
        val url = intent.getStringExtra("url")!!
        // Plain urls and non-transactional flows have nothing to report, so the screen just
        // closes.
        if (intent.getStringExtra("intentType") == "NON_TRANSACTIONAL_INTENT" || !isTransaction(url)) {
            finish()
            return
        }
        if (isConnect(url)) {
            // Registered before the refresh is requested. Each emission reports either CONNECT or
            // USER_CANCELLED and finishes the screen.
            viewModel.sessionResult().observe(this) {
                if (viewModel.isConnectedToSelectedBroker()) {
                    viewModel.sendResult(true, PriroviaGatewaySdk.Result.CONNECT, viewModel.connectResult(), null, null)
                } else {
                    val error = SdkConstants.ErrorMap.USER_CANCELLED
                    viewModel.sendResult(false, PriroviaGatewaySdk.Result.ERROR, null, error.code, error.error)
                }
                finish()
            }
            viewModel.refreshSession()
            return
        }
        // Only status COMPLETED counts as success; every other status is reported as
        // USER_CANCELLED.
        viewModel.pollStatusResult().observe(this) { resource ->
            resource.data?.transaction?.let { transaction ->
                if (transaction.status == "COMPLETED") {
                    // Intent CONNECT maps to Result.CONNECT, and every other intent to
                    // TRANSACTION.
                    val result = if (transaction.intent == "CONNECT") PriroviaGatewaySdk.Result.CONNECT
                    else PriroviaGatewaySdk.Result.TRANSACTION
                    viewModel.sendResult(true, result, transaction.data, null, null)
                } else {
                    val error = SdkConstants.ErrorMap.USER_CANCELLED
                    viewModel.sendResult(false, PriroviaGatewaySdk.Result.ERROR, null, error.code, error.error)
                }
            }
            // Runs for every emission, including one without a transaction, in which case nothing
            // is sent.
            finish()
        }
        viewModel.pollTransactionStatus()
    }

    private fun isTransaction(url: String) = !url.startsWith("http://") && !url.startsWith("https://")

    /**
     * No transaction id: a connect, whose broker page takes the session's gateway token instead.
     */
    private fun isConnect(url: String) = url.isEmpty() && intent.getStringExtra("intentType") != "NON_TRANSACTIONAL_INTENT"

    companion object {
        /**
         * Sets the three extras that onCreate and onReturnFromPage read; consentApplied chooses
         * between a custom tab and the web view.
         */
        fun start(context: Context, url: String, intentType: String, consentApplied: Boolean) {
            val intent = Intent(context, TransactionProcessActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("intentType", intentType)
            intent.putExtra("consentApplied", consentApplied)
            context.startActivity(intent)
        }

        /**
         * Since Android 11 a custom tab opens reliably only in a browser named by its package.
         */
        fun requiresCustomTabsPackage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }
}
