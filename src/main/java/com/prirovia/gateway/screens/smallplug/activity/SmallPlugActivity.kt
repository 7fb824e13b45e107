/*
 * Hosts a partner web page in a WebView inside an animated card and bridges it to the native
 * gateway SDK. start() passes optional styling props by intent, and onCreate uses them to tint the
 * back button and header. The page is loaded only when the view model has a gateway name. Once the
 * page first becomes visible, the card, header and web view are revealed. The page calls the
 * object exposed as AndroidBridge to read init data, open lead generation, run a transaction or
 * close. Transaction outcomes return to the page as a JSON argument to
 * window.handleAndroidResponse, and every close path except the empty-name exit goes through
 * finishWithResult.
 */
package com.prirovia.gateway.screens.smallplug.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ViewModelProvider
import com.prirovia.gateway.R
import com.prirovia.gateway.data.listeners.DataListener
import com.prirovia.gateway.data.listeners.TransactionResponseListener
import com.prirovia.gateway.data.models.InitialisationResponse
import com.prirovia.gateway.data.models.TransactionResult
import com.prirovia.gateway.data.requests.InitRequest
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.portal.SmallplugPartnerProps
import com.prirovia.gateway.screens.leadgen.activity.LeadGenActivity
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity
import animations.createEnterAnimation
import branding.GatewayLogos
import colors.blendColors
import colors.isValidColor
import colors.withOpacity
import core.GatewayCore
import databinding.ActivitySmallPlugBinding
import factory.AppViewModelFactory
import extensions.fadeIn
import extensions.fadeOut
import extensions.makeVisible
import extensions.slideIn
import helpers.loadImage
import helpers.runDelayed
import tracking.TrackingInfo
import viewmodel.SmallPlugViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

internal class SmallPlugActivity : AppCompatActivity() {

    companion object {
        /**
         * Props travel as a parcelable extra under "partner_props", the key onCreate reads back.
         * overridePendingTransition(0, 0) turns off the system transition for this launch.
         */
        fun start(activity: Activity, props: SmallplugPartnerProps?) {
            val intent = Intent(activity, SmallPlugActivity::class.java)
            intent.putExtra("partner_props", props)
            activity.startActivity(intent)
            activity.overridePendingTransition(0, 0)
        }
    }

    private val logTag = "SmallPlugActivity"

    /**
     * Set by the inject call in onCreate; the lazy viewModel below reads it on first use, so
     * nothing may touch viewModel before that call.
     */
    @Inject
    lateinit var viewModelFactory: AppViewModelFactory

    private val viewModel: SmallPlugViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[SmallPlugViewModel::class.java]
    }

    private val handler by lazy { Handler() }
    private lateinit var binding: ActivitySmallPlugBinding
    private val trackingInfo = TrackingInfo()
    private var partnerProps : SmallplugPartnerProps? = null

    private fun applyCardBackground() {
        binding.smallplugCardView.setBackgroundResource(R.drawable.smallplug_card_background)
    }

    /**
     * Reached from the one-argument bridge overload; the page's JSON is not passed on, and the
     * lead-gen screen gets null props.
     */
    private fun launchLeadGen(){
            LeadGenActivity.start(this,null)
    }

    /**
     * onPageCommitVisible fires again on later navigations; this flag makes the delayed reveal
     * sequence run only once.
     */
    private var pageReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come before super.onCreate and before any viewModel access, or the
        // lateinit factory is read uninitialised.
        GatewayCore.getInstance().getAppComponent().inject(this)
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.BLACK
        binding = ActivitySmallPlugBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Null when the caller passed no props, and then all header and back-button styling is
        // skipped.
        partnerProps = intent.getParcelableExtra("partner_props")
        partnerProps?.let { props ->
            val parsedBackIconColor =
                if (isValidColor(props.backIconColor)) Color.parseColor(props.backIconColor) else Color.parseColor(
                    "#FFFFFF"
                )
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other views sharing the same background resource.
            binding.backButton.let {
                val wrappedDrawable = DrawableCompat.wrap(it.background.mutate())
                DrawableCompat.setTint(wrappedDrawable, parsedBackIconColor)
                it.background = wrappedDrawable
            }
            // Opacity props are doubles converted to view alpha, e.g. 0.5 makes the button half
            // transparent.
            binding.backButton.alpha = props.backIconOpacity.toFloat()
            val headerColor = props.headerColor
            // The header colour is applied only when it validates, but its alpha below is applied
            // regardless.
            if (isValidColor(headerColor)) {
                binding.headerBackground.setBackgroundColor(Color.parseColor(headerColor))
            }
            binding.headerBackground.alpha = props.headerOpacity.toFloat()
        }

        binding.closeButton.setOnClickListener { finishWithResult() }

        // init content
        val currentGateway = GatewayCore.getInstance().getSessionData().currentGateway
        // Pairs each image view with its logo URL for the current gateway; with one pair this
        // loads just the gateway label.
        listOf(
            binding.gatewayLabel to GatewayLogos.getLogoUrl(currentGateway, true)
        ).forEach { (view, url) ->
            loadImage(
                view,
                url,
                this,
                viewModel,
                trackingInfo,
                logTag
            )
        }
        // Without a gateway name the screen closes at once, without loading the page and without
        // sending a transaction result.
        if (viewModel.getGatewayName().isEmpty()) {
            finish()
        } else {
            applyCardBackground()
            setupWebView()
        }
    }

    private fun setupWebView() {
        binding.smallplugWebview.apply {
            settings.javaScriptEnabled = true
            canGoBack()
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            // Together with multiple-window support, this routes window.open and target=_blank
            // links to onCreateWindow instead of the current page.
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            setBackgroundColor(Color.TRANSPARENT)
            setBackgroundResource(R.drawable.smallplug_card_background)
            WebView.setWebContentsDebuggingEnabled(false)
            // The page reaches these methods as window.AndroidBridge; any page loaded in this
            // WebView gets the same object.
            addJavascriptInterface(JavascriptBridge(this@SmallPlugActivity), "AndroidBridge")
            webChromeClient = object : WebChromeClient() {
                // The new WebView is never shown: it only catches the popup's first URL and hands
                // it to TransactionProcessActivity. A URL ending in lowercase ".pdf" is wrapped in
                // an online document viewer URL; ".PDF" is not, because endsWith here is
                // case-sensitive.
                override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    val newWebView = WebView(view.context)
                    newWebView.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            val updatedUrl : String = if(url.endsWith(".pdf",false)) "https://docs.google.com/gview?embedded=true&url=$url" else url
                            TransactionProcessActivity.start(this@SmallPlugActivity, updatedUrl,"NON_TRANSACTIONAL_INTENT",false)
                            return true
                        }
                    }
                    // The transport handshake: attach the new WebView and send the message back,
                    // then return true to confirm a window was created.
                    val transport = resultMsg!!.obj as WebView.WebViewTransport
                    transport.webView = newWebView
                    resultMsg.sendToTarget()
                    return true
                }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    super.onPageCommitVisible(view, url)
                    // Waits 1500 ms after the first visible commit. The card then slides in after
                    // 500 ms, and its timeout shows the header-coloured backing view. The header,
                    // the web view and the placeholder all cross-fade over 500 ms.
                    this@SmallPlugActivity.runDelayed(1500L, ready = {
                        if (pageReady) return@runDelayed
                        binding.smallplugCardView.slideIn(
                            onStart = null,
                            delay = 500,
                            animation = createEnterAnimation(this@SmallPlugActivity),
                            repeatAnimation = true,
                            onTimeout = {
                                partnerProps?.let { props ->
                                    binding.webViewBg.alpha = props.headerOpacity.toFloat()
                                }
                                partnerProps?.headerColor?.let {
                                    if (isValidColor(it)) binding.webViewBg.setBackgroundColor(
                                        Color.parseColor(it)
                                    )
                                }
                                binding.webViewBg.makeVisible(true)
                            }
                        )
                        val previousStatusBarColor = window.statusBarColor
                        binding.headerLayout.fadeIn(duration = 500) { f ->
                            (partnerProps?.headerColor
                                ?: return@fadeIn).let { headerColor ->
                                val color = withOpacity(partnerProps?.headerOpacity ?: 1.0,partnerProps?.headerColor)
                                if (isValidColor(color)) {
                                    // f runs from 0 to 1 during the fade, moving the status bar
                                    // from its colour before the fade to the header colour with
                                    // header opacity applied.
                                    window.statusBarColor = blendColors(
                                        color1 = previousStatusBarColor,
                                        color2 = Color.parseColor(color),
                                        fraction = f
                                    )
                                }
                            }
                        }
                        binding.smallplugWebview.fadeIn(duration = 500)
                        binding.smallplugBackground.fadeOut(duration = 500)
                        view?.setBackgroundColor(ContextCompat.getColor(this@SmallPlugActivity, R.color.smallplug_webview_background))
                        pageReady = true
                    })
                }

                // Any certificate error cancels the load and closes the screen through
                // finishWithResult, the same path as the close button.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                    finishWithResult()
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    request?.requestHeaders?.forEach {
                        Log.e(logTag,"${it.key} ${it.value}")
                    }
                    // When request is null, request?.url.toString() yields "null", which matches
                    // neither scheme, so the request falls through to the host check.
                    if (request?.url.toString().startsWith("tel:")) {
                        // Handle phone call links
                        val dialIntent =
                            Intent(Intent.ACTION_DIAL, Uri.parse(request?.url?.toString() ?: ""))
                        startActivity(dialIntent)
                        return true
                    }

                    if (request?.url.toString().startsWith("mailto:")) {
                        // Handle email links
                        val emailIntent = Intent(Intent.ACTION_SENDTO)
                        emailIntent.data = Uri.parse(request?.url?.toString() ?: "")
                        startActivity(emailIntent)
                        return true
                    }
                    // Only the SmallPlug page may reach the bridge: other sites open in the browser
                    if (request?.url?.host?.equals(Uri.parse(viewModel.getSmallplugUrl()).host, ignoreCase = true) == false) {
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        return true
                    }
                    return false
                }
            }
            // Downloads are handed to whatever app can view the URL, instead of being saved by the
            // WebView.
            setDownloadListener { url, _, _, _, _ ->
                // Handle file download (if needed)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.type = "text/*"
                intent.data = Uri.parse(url)
                startActivity(intent)
            }

            loadUrl(viewModel.getSmallplugUrl())
            // Enable third-party cookies
            val cookieManager = CookieManager.getInstance()
            // CookieManager is a process-wide singleton, so accepting cookies affects every
            // WebView in the app; third-party cookies are enabled only for this one.
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(binding.smallplugWebview, true)
        }
    }

    /**
     * WebView calls these annotated methods on its own background thread, not the main thread.
     */
    class JavascriptBridge(private val context: SmallPlugActivity) {

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getInitInfo() : String{
            Log.i("SmallPlugActivity", "getInitInfo called")
            val initInfo = JSONObject()
            initInfo.put("gatewayToken",context.viewModel.getGatewayToken())
            initInfo.put("gatewayName",context.viewModel.getGatewayName())
            initInfo.put("userStatus",context.viewModel.getUserStatus())
            initInfo.put("sdkVersion","3.6.4")
            return initInfo.toString()
        }

        @JavascriptInterface
        fun smallplugHandleIntent(jsonData: String) {
            Log.d("SmallPlugActivity", "smallplugHandleTransaction: $jsonData")
            context.launchLeadGen()
        }

        @JavascriptInterface
        fun smallplugHandleIntent(jsonData: String,transactionId : String?) {
            Log.d("SmallPlugActivity", "smallplugNativeTransaction: $transactionId $jsonData")
            transactionId?.let { context.startTransaction(transactionId, jsonData) }
        }

        @JavascriptInterface
        fun closeSmallplug() {
            // Close smallplug
            Log.i("SmallplugActivity", "closing smallplug")
            context.finishWithResult()
        }
    }

    /**
     * Replaced at each startTransaction and filled by that transaction's callbacks. Starting a new
     * transaction before the previous callbacks run swaps the object those callbacks write to.
     */
    private lateinit var smallplugWebResponse: JSONObject

    /**
     * transactionType is the page's raw string and is compared whole to "CONNECT", ignoring case;
     * JSON that merely contains CONNECT goes to the else branch.
     */
    private fun startTransaction(transactionId: String, transactionType: String) {
        smallplugWebResponse = JSONObject()
        PriroviaGatewaySdk.triggerTransaction(
            this,
            transactionId,
            object : TransactionResponseListener {
                // The page receives {"success":false,"response":"..."}, where response is the
                // error object serialised as a string, not nested JSON.
                override fun onError(errorCode: Int, errorMessage: String, data: String?) {
                    val error = JSONObject()
                    error.put("errorCode", errorCode)
                    error.put("error", errorMessage)
                    if (data != null) {
                        error.put("data", data)
                    }
                    smallplugWebResponse.put("success", false)
                    smallplugWebResponse.put("response", error.toString())

                    // loadUrl must run on the main thread, so the reply to the page is posted
                    // through a main-dispatcher coroutine.
                    CoroutineScope(Dispatchers.Main).launch {
                        binding.smallplugWebview.loadUrl(
                            "javascript:window.handleAndroidResponse($smallplugWebResponse);"
                        )
                    }
                }

                override fun onSuccess(transactionResult: TransactionResult) {
                    try {
                        if (transactionType.equals("CONNECT", ignoreCase = true)) {
                            smallplugWebResponse.put("success", true)
                            smallplugWebResponse.put("response", transactionResult.data)
                            binding.smallplugWebview.loadUrl(
                                "javascript:window.handleAndroidResponse($smallplugWebResponse);"
                            )
                        } else {
                            // Other transaction types carry JSON data with a priroviaAuthToken,
                            // which re-initialises the SDK before the page gets its reply. Null
                            // data, bad JSON or a missing key throws into the catch below, and
                            // then the page gets no reply.
                            PriroviaGatewaySdk.init(InitRequest((JSONObject(transactionResult.data!!)).getString("priroviaAuthToken")), object : DataListener<InitialisationResponse> {

                                override fun onSuccess(response: InitialisationResponse) {
                                    Log.d("SmallplugTriggerTxn", "onSuccess: $response")

                                    smallplugWebResponse.put("success", true)
                                    smallplugWebResponse.put("response", transactionResult.data)
                                    binding.smallplugWebview.loadUrl("javascript:window.handleAndroidResponse($smallplugWebResponse);")
                                }

                                override fun onFailure(errorCode: Int, errorMessage: String, data: String?) {
                                    Log.e("SmallplugTriggerTxn", "onFailure: errorCode = $errorCode, errorMessage = $errorMessage")
                                    // Init failure is only logged: the page still receives success
                                    // true with the transaction data.
                                    smallplugWebResponse.put("success", true)
                                    smallplugWebResponse.put("response", transactionResult.data)
                                    binding.smallplugWebview.loadUrl("javascript:window.handleAndroidResponse($smallplugWebResponse);")
                                }
                            })
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    private fun finishWithResult() {
        // Every close path reports success true with the view model's transaction id and null for
        // the last two arguments.
        viewModel.sendTransactionResult(true, viewModel.getTransactionId(), null, null)
        finish()
    }

    private var lastBackPressTime = 0L
    /**
     * WebView history is used first; with no history, exit needs two presses within 3000 ms. With
     * presses at 10000 ms and 12000 ms it exits, since 13000 > 12000, but a second press at 14000
     * ms shows the toast again. The first press always shows the toast.
     */
    override fun onBackPressed() {
        if (binding.smallplugWebview.canGoBack()) {
            binding.smallplugWebview.goBack()
        } else {
            if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
                super.onBackPressed()
                finishWithResult()
            } else {
                Toast.makeText(baseContext, "Press back again to exit", Toast.LENGTH_LONG).show()
            }
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops anything queued on the handler so nothing runs while paused, and sets the
        // animations for the transition out of this screen.
        handler.removeCallbacksAndMessages(null)
        overridePendingTransition(R.anim.smallplug_enter, R.anim.smallplug_exit)
    }
}
