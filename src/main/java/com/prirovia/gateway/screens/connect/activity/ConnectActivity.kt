/*
 * The activity opens the gateway flow and decides where it goes. onCreate injects dependencies,
 * builds an optional Mixpanel client and inflates the layout. It then registers observers and
 * picks a popup or a loader, and either finishes at once, opens the broker chooser or starts
 * polling the transaction status. Every poll, market-status or expiry result that ends the flow
 * reports to analytics, calls viewModel.sendResult and then finish(). The two non-ending paths are
 * opening the broker chooser, which also finishes this screen, and sending the transaction. The
 * view model holds the shared state, such as the poll response, order id, transaction id and popup
 * configs.
 */
package com.prirovia.gateway.screens.connect.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.portal.PriroviaGatewaySdk

import databinding.ScgatewayActivityGatewayConnectBinding

import core.GatewayCore

import factory.AppViewModelFactory

import state.Status

import com.mixpanel.android.mpmetrics.MixpanelAPI

import helpers.runDelayed

import viewmodel.ConnectViewModel

import coil.Coil
import coil.request.ImageRequest
import tracking.TrackingInfo

class ConnectActivity:AppCompatActivity() {

    /**
     * Created on first access through the injected factory, so nothing may read viewModel before
     * the inject call at the start of onCreate; otherwise the lateinit factory throws
     * UninitializedPropertyAccessException.
     */
    private val viewModel by lazy {
        ViewModelProvider(this,viewModelFactory)[ConnectViewModel::class.java]
    }

    /**
     * Set only by the dependency graph's inject(this) call in onCreate.
     */
    lateinit var viewModelFactory: AppViewModelFactory

    private lateinit var binding: ScgatewayActivityGatewayConnectBinding

    val handler by lazy { Handler() }

    private  val screenName =  "ConnectActivity"
    /**
     * Evaluates to "ConnectActivityVerified" and is passed with screenName to each reportFailure
     * call except the image-loading one, which passes its own message.
     */
    private val verifiedTag = screenName + "Verified"
    /**
     * One instance is shared by every reportFailure call from this screen.
     */
    private val tracker = TrackingInfo()

    // stays null when the Mixpanel instance could not be created
    private var analytics: MixpanelAPI? = null  // Mixpanel

    /**
     * All observers are bound to this activity's lifecycle, so they stop delivering once it
     * finishes or is destroyed.
     */
    private fun observeLiveData(){
        viewModel.transactionExpiredEvent().observe(this
        ) { event ->
            Log.e("ConnectActivity","transactionIdExpired")
            // Matches ignoring case, so "TRANSACTIONIDEXPIRED" also ends the flow; any other event
            // value is logged above but otherwise ignored.
            if (event.equals("transactionIdExpired", true)) {
                viewModel.trackEvent(
                    analytics, "SDK - Response to partner", mapOf(
                        "transactionStatus" to viewModel.pollStatusResponse()?.transaction?.status,
                        "Intent" to viewModel.pollStatusResponse()?.transaction?.intent,
                        "error_code" to SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.code,
                        "error_message" to SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.error
                    )
                )
                viewModel.recordError(
                    SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.error,
                    SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.code
                )
                viewModel.sendResult(
                    false,
                    PriroviaGatewaySdk.Result.ERROR,
                    null,
                    SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.code,
                    SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.error
                )
                finish()
            }
        }
            // The data branch and the ERROR check below are independent, so a resource that
            // carries both data and ERROR runs both.
            viewModel.pollStatusResult().observe(this, Observer { resource ->

                resource.data?.let { pollResponse ->

                    // only a transaction still in INITIALIZED can go on
                    if (pollResponse.transaction.status != "INITIALIZED"){
                        // Unlike the expired branch below, this path sends the result without
                        // calling recordError.
                        viewModel.trackEvent(
                            analytics, "SDK - Response to partner", mapOf(
                                "transactionStatus" to pollResponse.transaction.status,
                                "Intent" to pollResponse.transaction.intent,
                                "error_code" to SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.code,
                                "error_message" to SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.error
                            )
                        )
                        viewModel.sendResult(
                            false,
                            PriroviaGatewaySdk.Result.ERROR,
                            null,
                            SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.code,
                            SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.error
                        )
                        finish()
                    }

                    else if  (pollResponse.transaction.expired == true){

                            viewModel.trackEvent(
                                analytics, "SDK - Response to partner", mapOf(
                                    "transactionStatus" to pollResponse.transaction.status,
                                    "Intent" to pollResponse.transaction.intent,
                                    "error_code" to SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.code,
                                    "error_message" to SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.error
                                )
                            )
                            viewModel.recordError(
                                SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.error,
                                SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.code
                            )
                            viewModel.sendResult(
                                false,
                                PriroviaGatewaySdk.Result.ERROR,
                                null,
                                SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.code,
                                SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE.error
                            )
                            finish()
                        }else{

                            // Runs before the intent dispatch so the view model holds the type
                            // code, such as "sst", "smt" or the raw intent, before any later step.
                            setTransactionType(
                                pollResponse.transaction.intent,
                                pollResponse.transaction.orderConfig?.type
                            )

                            when (pollResponse.transaction.intent) {

                                "TRANSACTION" -> {
                                    // The TRANSACTION intent assumes orderConfig is present, and
                                    // !! throws if it is null; after this, orderConfig is
                                    // smart-cast, so the type check below needs no safe call.
                                    viewModel.setOrderConfig(pollResponse.transaction.orderConfig!!)
                                    viewModel.setTransactionConfig(pollResponse.transaction.config)
                                    // Example: an order id with type "Rebalance" opens the
                                    // chooser, since the match ignores case; an order id with type
                                    // "BUY" sends the transaction; no order id opens the chooser.
                                    viewModel.orderId()?.let {
                                        if (pollResponse.transaction.orderConfig.type.equals("rebalance", true)) {
                                            showBrokerChooserDelayed()
                                        }
                                        else sendTransactionIntent()
                                    } ?: run {
                                        showBrokerChooserDelayed()
                                    }
                                }

                                "CONNECT" -> {
                                    // An already connected user gets a CONNECT success at once
                                    // instead of seeing the chooser.
                                    if (viewModel.isUserConnected()) {
                                        finishWithConnect()
                                    } else {
                                        showBrokerChooserDelayed()
                                    }
                                }

                                else -> {

                                    // Any other intent, including a null one, falls through to the
                                    // chooser.
                                    showBrokerChooserDelayed()

                                }

                            }
                        }
                }

                if (resource.status == Status.ERROR) {
                    // Uses "NA" as the error text because the failed resource's message is not
                    // forwarded.
                    viewModel.reportFailure(false, "NA", "CA: API call failed", null, viewModel.transactionId(),tracker,screenName,verifiedTag)
                    finish()
                }

            })

            // The market is treated as open when marketOpen is true, or when amoActive is true and
            // AMO is enabled in the view model; a null data field counts as closed.
            viewModel.marketStatusResult().observe(this, Observer { resource ->

                resource.data?.let {
                    if ((it.data?.marketOpen == true) || (it.data?.amoActive == true && viewModel.isAmoEnabled())) {
                        showBrokerChooserDelayed()
                    } else {
                        // market closed: report the error and close
                        viewModel.orderId()?.let { oID -> viewModel.cancelOrder(oID) }
                        viewModel.trackEvent(
                            analytics, "SDK - Response to partner", mapOf(
                                "transactionStatus" to viewModel.pollStatusResponse()?.transaction?.status,
                                "Intent" to viewModel.pollStatusResponse()?.transaction?.intent,
                                "error_code" to SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.code,
                                "error_message" to SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.error
                            )
                        )
                        viewModel.recordError(
                            SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.error,
                            SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.code
                        )
                        viewModel.sendResult(
                            false,
                            PriroviaGatewaySdk.Result.ERROR,
                            null,
                            SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.code,
                            SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.error
                        )
                        finish()
                    }
                }

                if (resource.status == Status.ERROR) {
                    viewModel.reportFailure(false, "NA", "CA: API call failed for Market Status Check", null, viewModel.transactionId(),tracker,screenName,verifiedTag)
                    finish()
                }

            })
        }

    /**
     * Picks which popup or loader is visible; it must run after the binding is set in onCreate.
     */
    private fun setupLayout() {
        // Only a synchronous exception from Glide reaches the catch; the same image is then
        // requested through Coil and the failure is reported with "NA" as the transaction id.
        try {
            Glide.with(this)
                .load("https://assets.vendor.example/gateway/gateway-logo.png")
                .into(binding.imgGatewayBranding)
        } catch (e: Exception) {
            // fall back to the second image loader
            val imageView = binding.imgGatewayBranding
            val imageLoader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data("https://assets.vendor.example/gateway/gateway-logo.png")
            // The target is set on the builder before build(), so the enqueued request draws into
            // the branding view.
            request.target(imageView)
            imageLoader.enqueue(request.build())
            e.printStackTrace()
            viewModel.reportFailure(
                false,
                e.toString(),
                "CA: Image loading failed",
                null,
                "NA",tracker,screenName,"ConnectActivity brand image loading failed"
            )
        }

        // A null preConnect or preBrokerChooser config makes show == true false, so the flow falls
        // through to the loader; null titles are formatted as empty strings.
        if (viewModel.isUserConnected() && viewModel.preConnect()?.show == true) {

                binding.scgatewayLlGatewayConnectPopup.visibility = View.VISIBLE
                binding.scgatewayLlGatewayConnectLoader.visibility = View.GONE
                binding.scgatewayTvGatewayConnectPopupTitle.text = viewModel.formatText(viewModel.preConnect()?.title ?: "")
                binding.scgatewayTvGatewayConnectPopupMessage.text = viewModel.formatText(viewModel.preConnect()?.subTitle ?: "")

            } else {

                if (viewModel.preBrokerChooser()?.show == true) {

                    binding.scgatewayLlGatewayConnectPopup.visibility = View.VISIBLE
                    binding.scgatewayLlGatewayConnectLoader.visibility = View.GONE
                    binding.scgatewayTvGatewayConnectPopupTitle.text = viewModel.formatText(viewModel.preBrokerChooser()?.title ?: "")
                    binding.scgatewayTvGatewayConnectPopupMessage.text = viewModel.formatText(viewModel.preBrokerChooser()?.subTitle ?: "")

                } else {
                    // The Lottie loader starts only when neither popup is shown.
                    viewModel.startLoader(binding.scgatewayLottieViewGatewayConnectLoader)
                    binding.scgatewayLlGatewayConnectPopup.visibility = View.GONE
                    binding.scgatewayLlGatewayConnectLoader.visibility = View.VISIBLE
                }

            }

    }

    /**
     * finish() after the launch takes this screen out of the back stack, so back from the chooser
     * does not return here.
     */
    private fun navigateToBrokerChooser(){

        BrokerChooserActivity.launch(this)
        viewModel.onBrokerChooserOpened()
        finish()

    }

    /**
     * The only success path in this activity; it passes the view model's connectResult() with null
     * error code and message.
     */
    private fun finishWithConnect() {

        viewModel.sendResult(
            true,
            PriroviaGatewaySdk.Result.CONNECT,
            viewModel.connectResult(),
            null,
            null
        )

        finish()
    }

        private fun showBrokerChooserDelayed() {
            // Uses the same preBrokerChooser condition that made setupLayout show the popup, so a
            // visible popup stays up for 3000 ms before the chooser opens; without the popup,
            // navigation is immediate.
            if (viewModel.preBrokerChooser()?.show == true) {
                viewModel.trackEvent(
                    analytics,
                    "SDK - Gateway connect viewed",
                    mapOf("transactionStatus" to viewModel.pollStatusResponse()?.transaction?.status)
                )
                runDelayed(3000L, {
                    navigateToBrokerChooser()
                })
            } else {
                navigateToBrokerChooser()
            }
        }

        private fun proceedToNextStep() {
            // The session must be prepared before the transaction id is read, because the branch
            // depends on it.
            viewModel.prepareSession()
            // An empty transaction id means a connect-only launch, so no poll runs; otherwise the
            // poll result reaches the pollStatusResult observer registered earlier.
            if (viewModel.transactionId()
                    .isEmpty()) {
                if (viewModel.isUserConnected()) {
                    finishWithConnect()
                } else {
                    showBrokerChooserDelayed()
                }
            } else {
                viewModel.pollTransactionStatus()
            }
        }

    /**
     * super.onBackPressed is not called; back is reported as CLOSED_BROKER_CHOOSER and finish()
     * closes the screen after the error result is sent.
     */
    override fun onBackPressed() {
        viewModel.trackEvent(
            analytics, "SDK - Device Back Button Clicked", mapOf(
                "transactionStatus" to viewModel.pollStatusResponse()?.transaction?.status
            )
        )
        viewModel.trackEvent(
            analytics,
            "SDK - Response to partner",
            mapOf(
                "transactionStatus" to viewModel.pollStatusResponse()?.transaction?.status,
                "Intent" to viewModel.pollStatusResponse()?.transaction?.intent,
                "error_code" to SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.code,
                "error_message" to SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.error
            )
        )
        viewModel.recordError(
            SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.error,
            SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.code
        )
        viewModel.sendResult(
            false,
            PriroviaGatewaySdk.Result.ERROR,
            null,
            SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.code,
            SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.error
        )
        finish()
    }

        override fun onCreate(savedInstanceState: Bundle?) {
            // Injection must come before super.onCreate and before any viewModel access, because
            // the lazy viewModel needs viewModelFactory.
            GatewayCore.getInstance().getAppComponent().inject(this)
            super.onCreate(savedInstanceState)
            window.statusBarColor = Color.TRANSPARENT
            binding = ScgatewayActivityGatewayConnectBinding.inflate(layoutInflater)
            setContentView(binding.root)
            // If the Mixpanel client cannot be built, analytics stays null and every later
            // trackEvent call receives null.
            try {
                analytics = MixpanelAPI.getInstance(
                    this,  //Context
                    viewModel.gatewayConfig()
                        .mixpanel?.projectKey
                )
            } catch (e: Exception) {
                e.printStackTrace()
                viewModel.reportFailure(
                    false,
                    e.toString(),
                    "NA",
                    null,
                    viewModel.transactionId(),
                    tracker,
                    screenName,
                    verifiedTag
                )
            }

        // Order matters: config is applied and observers are registered before proceedToNextStep
        // starts a poll whose result they must receive.
        viewModel.initialize()
        viewModel.applyConfig(viewModel.storedConfig())
        observeLiveData()
        setupLayout()
        viewModel.fetchGatewayConfig()
        viewModel.gatewayConfig()
        viewModel.startSession()
        proceedToNextStep()
    }

    private fun sendTransactionIntent(){
        // Reached only from inside orderId()?.let in the TRANSACTION branch, so !! relies on
        // orderId() returning the same non-null value again.
        viewModel.sendTransaction(viewModel.orderId()!!)
    }

    /**
     * Example: ("TRANSACTION", "SECURITIES") gives "sst" and ("TRANSACTION", null) gives "smt";
     * ("CONNECT", anything) passes "CONNECT" through. The match is case-sensitive, and a null
     * intent passes null.
     */
    private fun setTransactionType(intent : String?, type: String?){
        if(intent.equals("TRANSACTION")) {
            if(type.equals("SECURITIES")) viewModel.setTransactionType("sst") else viewModel.setTransactionType("smt")
        }
        else viewModel.setTransactionType(intent)
    }

    companion object{
        /**
         * overridePendingTransition(0, 0) right after startActivity removes the enter and exit
         * animations.
         */
        fun launch(activity: Activity){
            val intent = Intent(activity, ConnectActivity::class.java)
            activity.startActivity(intent)
            activity.overridePendingTransition(0,0)
        }
    }

}
