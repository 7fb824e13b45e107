/*
 * Shows a consent screen for the chosen broker before the flow moves on to the compliance dialog.
 * The companion `start` packs a url, an intent type and a `BrokerConfig` into an Intent.
 * `onCreate` injects dependencies, sets up analytics and inflates the layout, then
 * `readIntentExtras` stores the extras and calls `populateViews` to fill text, the logo and click
 * listeners. Continue records consent and forwards the same three values to
 * `ComplianceDialogActivity`. The close button and back press report a closed-broker-chooser error
 * through the view model, send an ERROR result and finish.
 */
package com.prirovia.gateway.screens.connect.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.common.ComplianceDialogActivity

import com.mixpanel.android.mpmetrics.MixpanelAPI
import databinding.ScgatewayActivityConnectedConsentBinding
import factory.AppViewModelFactory
import coil.Coil
import coil.request.ImageRequest
import core.GatewayCore
import com.prirovia.gateway.R
import setup.ActivitySetup
import text.HtmlFormatter
import tracking.TrackingInfo
import viewmodel.ConnectedConsentViewModel

import javax.inject.Inject

class ConnectedConsentActivity : AppCompatActivity() {

    /**
     * Set by `injectComponent`, so injection has to run before anything first reads `viewModel`.
     */
    @Inject
    lateinit var viewModelFactory: AppViewModelFactory
    private lateinit var connectedConsent: ScgatewayActivityConnectedConsentBinding
    private var analytics: MixpanelAPI? = null
    private var brokerConfig: BrokerConfig? = null
    /**
     * Built lazily: the factory is only needed on first access, which comes inside the analytics
     * try block in `onCreate`.
     */
    private val viewModel: ConnectedConsentViewModel by lazy {
        ViewModelProvider(this@ConnectedConsentActivity, viewModelFactory).get(ConnectedConsentViewModel::class.java)
    }
    /**
     * Stays empty when the extra is missing; it is passed on unchanged to
     * `ComplianceDialogActivity`.
     */
    private var intentType: String = ""
    private var url: String = ""
    private val trackingInfo = TrackingInfo()
    private val screenName = "ConnectedConsent"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before `super.onCreate` and before any `viewModel` access, because the lazy view
        // model needs the injected factory.
        injectComponent()
        ActivitySetup.prepare(this)

        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.TRANSPARENT
        connectedConsent = ScgatewayActivityConnectedConsentBinding.inflate(layoutInflater)

        // If reading the config throws, `analytics` stays null and the screen still loads; later
        // `trackEvent` calls then receive null.
        try {
            val mixpanel =
                viewModel.getConfig().mixpanel
            analytics = MixpanelAPI.getInstance(this, mixpanel?.projectKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setContentView(connectedConsent.root)

        // Comes after `setContentView` because `populateViews` writes into the bound views.
        readIntentExtras()
    }

    private fun populateViews() {
        val subTitleView = connectedConsent.scgatewayTvConnectedConsentSubTitle
        val transactionIntent = viewModel.getIntentType()
        // The subtitle template is chosen by the intent of the current flow
        var subtitle2 = when (transactionIntent) {
            "HOLDINGS_IMPORT" -> viewModel.getClickToContinue()?.subTitle2?.holdingImport
            "FETCH_FUNDS" -> viewModel.getClickToContinue()?.subTitle2?.fetchFunds
            "smt",
            "sst" -> viewModel.getClickToContinue()?.subTitle2?.transaction
            else -> viewModel.getClickToContinue()?.subTitle2?.default
        }
        // Placeholders are replaced only when a template was found; with no template, the subtitle
        // text is set to null. Example: "Connect to <BROKER>" with display name "Acme" becomes
        // "Connect to Acme".
        subtitle2 = subtitle2?.let { formatSubtitle(it) }
        subTitleView.text = subtitle2

        // The view model fills placeholders in the broker's consent HTML, then `HtmlFormatter`
        // receives a pattern matching style blocks and the opening and closing style tags. This
        // requires `gatewayLoginConsent` to be present.
        connectedConsent.scgatewayTvConnectedConsentText.text = HtmlFormatter.format(
            this,
            viewModel.replacePlaceholders(brokerConfig?.gatewayLoginConsent!!),
            "\\<style>.*?\\</style>",
            "<style>",
            "</style>"
        )

        // Glide is tried first. Coil loads the same logo URL only if the Glide call throws
        // synchronously, and that failure is logged as an error.
        try {
            Glide.with(this)
                .load("https://assets.gateway.example/assets/brokerLogo/small/" + brokerConfig?.broker + ".png")
                .into(connectedConsent.scgatewayIvSelectBrokerImage)
        } catch (e: Exception) {
            val imageView: ImageView = connectedConsent.scgatewayIvSelectBrokerImage
            val imageUrl = "https://assets.gateway.example/assets/brokerLogo/small/" + brokerConfig?.broker + ".png"
            val imageLoader = Coil.imageLoader(imageView.context)
            val loadProperties: ImageRequest.Builder = ImageRequest.Builder(imageView.context)
                .data(imageUrl)
            loadProperties.target(imageView)
            loadProperties.crossfade(true)
            imageLoader.enqueue(loadProperties.build())
            e.printStackTrace()
            viewModel.logError(false, e.toString(), "CCA: Image loading failed", null, "NA", trackingInfo, screenName, "ConnectedConsent Image loading failed")

        }
        connectedConsent.scgatewayTvBrokerName.text = getString(R.string.broker_name_format, brokerConfig?.brokerShortName)

        // Finishing after starting the compliance dialog keeps this screen off the back stack.
        connectedConsent.scgatewayBtnContinue.setOnClickListener {
            viewModel.onConsentAccepted()
            ComplianceDialogActivity.start(this, url, intentType, brokerConfig!!)
            finish()
        }
        connectedConsent.scgatewayIvClose.setOnClickListener { reportClosedBrokerChooser() }
    }

    /**
     * Requires `brokerConfig` and its `brokerDisplayName` to be non-null; `<DISTRIBUTOR>` is
     * replaced before `<BROKER>`.
     */
    private fun formatSubtitle(subtitle: String): String {
        return subtitle
            .replace("<DISTRIBUTOR>", viewModel.getDistributorName())
            .replace("<BROKER>", brokerConfig!!.brokerDisplayName!!)
    }

    /**
     * Tracks the event first, while poll status and transaction fields are read. It then reports
     * the error, sends an ERROR result using the code and message from `CLOSED_BROKER_CHOOSER`,
     * and finishes.
     */
    private fun reportClosedBrokerChooser() {
        val errorMap = SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER
        viewModel.trackEvent(
            analytics, "SDK - Response to partner", mapOf(
                "transactionStatus" to viewModel.getPollStatusResponse()?.transaction?.status,
                "Intent" to viewModel.getPollStatusResponse()?.transaction?.intent,
                "error_code" to errorMap.code,
                "error_message" to errorMap.error
            )
        )
        viewModel.reportError(
            errorMap.error,
            errorMap.code
        )
        viewModel.sendResult(
            false,
            PriroviaGatewaySdk.Result.ERROR,
            null,
            errorMap.code,
            errorMap.error
        )
        finish()
    }

    private fun readIntentExtras() {
        // `populateViews` only runs when extras exist; otherwise the layout stays as inflated,
        // with no listeners attached.
        if (intent != null && intent.extras != null) {
            if (intent.hasExtra("intentType")) {
                intentType = intent.extras?.getString("intentType") ?: ""
            }
            if (intent.hasExtra("url")) {
                url = intent.extras?.getString("url") ?: ""
            }
            if (intent.hasExtra("brokerConfig")) {
                brokerConfig = intent.extras?.getParcelable<BrokerConfig>("brokerConfig")
            }
            populateViews()
        }
    }

    private fun injectComponent() {
        GatewayCore.getInstance().getAppComponent().inject(this)
    }

    /**
     * Back is handled the same way as the close button; `super` is not called, so `finish` inside
     * the report is what closes the screen.
     */
    override fun onBackPressed() {
        reportClosedBrokerChooser()
    }

    companion object {
        fun start(
            activity: Activity,
            url: String,
            intentType: String,
            brokerConfig: BrokerConfig
        ) {
            val intent = Intent(
                activity,
                ConnectedConsentActivity::class.java
            )
            // Together with `SINGLE_TOP`, an existing instance in the task has the activities
            // above it cleared and is reused rather than stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra(
                "url",
                url
            )
            intent.putExtra(
                "intentType",
                intentType
            )
            intent.putExtra(
                "brokerConfig",
                brokerConfig
            )
            activity.startActivity(intent)
        }
    }
}
