/*
 * Decides whether to ask for browser consent before opening TransactionProcessActivity with the
 * "url" and "intentType" extras, then closes itself. onCreate checks viewModel.browserConsent. If
 * show is not true, the transaction opens without consent. If repeat is true, the dialog is always
 * shown. Otherwise the saved "denied_consent" flag and then the saved "browser_consent" flag
 * decide the outcome, and the dialog appears only when neither is set. The dialog buttons write
 * these flags and call openTransactionProcess. The dialog texts come from browserConsent after
 * fillPlaceholders and fillBrokerUrl, or from string resources when those values are absent.
 */
package com.prirovia.gateway.screens.common

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity

import core.GatewayCore
import factory.AppViewModelFactory
import com.prirovia.gateway.R
import utils.DimensionUtils
import utils.PreferenceHelper
import viewmodel.GatewayViewModel

import java.net.URL
import javax.inject.Inject

class ComplianceDialogActivity : AppCompatActivity() {

    /**
     * Holds the "browser_consent" and "denied_consent" flags, which persist across launches and
     * steer the branch taken in onCreate.
     */
    private val preferences: SharedPreferences by lazy {
        PreferenceHelper.getPreferences(this@ComplianceDialogActivity, "com.prirovia.gateway")
    }

    /**
     * Lazy, so the first access happens after onCreate has injected appViewModelFactory.
     */
    private val viewModel: GatewayViewModel by lazy {
        ViewModelProvider(this, appViewModelFactory).get(GatewayViewModel::class.java)
    }

    /**
     * Filled from the "brokerConfig" extra only when the dialog is shown; its baseLoginURL
     * supplies the host for <BROKER_URL>.
     */
    var brokerConfig: BrokerConfig? = null

    @Inject
    lateinit var appViewModelFactory: AppViewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {

        // Injection runs before super.onCreate so the factory is set before anything can reach
        // viewModel.
        GatewayCore.getInstance().getAppComponent().inject(this)

        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_compliance_dialog)
        when {
            viewModel.browserConsent?.show == true -> {
                when {
                    // With repeat on, saved answers are ignored and the user is asked on every
                    // launch.
                    viewModel.browserConsent?.repeat == true -> {
                        showConsentDialog()
                    }
                    // The denial flag is checked before the acceptance flag, so if both are true
                    // the transaction opens without consent.
                    preferences.getBoolean("denied_consent", false) -> {
                        openTransactionProcess(false)
                    }
                    preferences.getBoolean("browser_consent", false) -> {
                        openTransactionProcess(true)
                    }
                    else -> {
                        showConsentDialog()
                    }
                }
            }
            else -> {
                openTransactionProcess(false)
            }
        }
    }

    /**
     * Both extras must be present, since !! throws a NullPointerException for a missing one; start
     * always puts them. finish removes this screen from the back stack.
     */
    fun openTransactionProcess(consentApplied: Boolean) {
        val url = intent.getStringExtra("url")!!
        val intentType = intent.getStringExtra("intentType")!!
        TransactionProcessActivity.start(
            this,
            url,
            intentType,
            consentApplied
        )
        finish()
    }

    private fun showConsentDialog() {

        brokerConfig = intent?.extras?.getParcelable("brokerConfig")

        val promptDialogBuilder = AlertDialog.Builder(this)
        // The configured title gets placeholders filled and then <BROKER_URL> replaced. If
        // browserConsent or its title is null, the title falls back to the string resource with
        // priroviaName.
        val title = viewModel.browserConsent?.let { it.title?.let { it1 ->
            fillBrokerUrl(
                viewModel.fillPlaceholders(it1),
                brokerConfig
            )
        } } ?: run {
            getString(R.string.compliance_title, viewModel.priroviaName)
        }
        // Bold text view used as the dialog's custom title
        TextView(
            this@ComplianceDialogActivity
        ).apply {
            val horizontalMargin = DimensionUtils.dpToPx(context,25)
            val topMargin = DimensionUtils.dpToPx(context,20)
            val bottomMargin = DimensionUtils.dpToPx(context,5)
            setPadding(horizontalMargin,topMargin,horizontalMargin,bottomMargin)
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.BLACK)
            textSize = 17f
            text = title
            promptDialogBuilder.setCustomTitle(this)
        }

        val subTitle = viewModel.browserConsent?.
            let { it.subTitle?.let { it1 -> fillBrokerUrl(viewModel.fillPlaceholders(it1),brokerConfig) } } ?: run {
            getString(R.string.compliance_subtitle, viewModel.priroviaName)
        }
        // set dialog message
        promptDialogBuilder.setMessage(subTitle)
        promptDialogBuilder.setPositiveButton(
            viewModel.browserConsent?.positiveBtnTxt ?: "Yes"
        ) { _: DialogInterface, _: Int ->
            PreferenceHelper.putValue(preferences, "browser_consent", true)
            // Accepting clears an earlier denial; otherwise the denial check in onCreate would win
            // on the next launch.
            PreferenceHelper.putValue(preferences, "denied_consent", false)
            openTransactionProcess(true)
        }

        promptDialogBuilder.setNegativeButton(
            viewModel.browserConsent?.negativeBtnTxt ?: "Cancel"
        ) { _: DialogInterface, _: Int ->
            PreferenceHelper.putValue(preferences, "denied_consent", true)
            // Denial leaves "browser_consent" as it was, but because denial is checked first it
            // still takes precedence.
            openTransactionProcess(false)
        }

        val alert = promptDialogBuilder.create()
        // Because the dialog cannot be cancelled, the user has to leave through one of the two
        // buttons.
        alert.setCancelable(false)
        alert.show()
        // getButton returns the buttons only once the dialog has been shown, so these style
        // changes must follow show().
        val positiveButton: Button = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.isAllCaps = false
        val negativeButton: Button = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.isAllCaps = false
    }

    /**
     * This function replaces string <BROKER_URL> with the host of the broker login URL
     * without its first label
     */
    fun fillBrokerUrl(text: String, brokerConfig: BrokerConfig?): String {
        return try {
            // If baseLoginURL is null or cannot be parsed, the exception is caught and the text
            // comes back unchanged, with its placeholder intact.
            val url: URL = URL(brokerConfig?.baseLoginURL)
            val host = url.host
            val hostList = host.split(".")
            var finalHost = ""
            var i = 0
            // Example: host "login.b.c" splits into ["login","b","c"]; index 0 is skipped and the
            // rest are joined with dots, giving "b.c". A single-label host yields "".
            hostList.forEach {
                if (i != 0) {
                    if (finalHost != "") {
                        finalHost += "."
                    }
                    finalHost += it
                }
                i++
            }
            text.replace("<BROKER_URL>", finalHost)
        } catch (ex: Exception) {
            text
        }
    }

    companion object {
        /**
         * Puts the three extras that openTransactionProcess and showConsentDialog read. A null
         * brokerConfig leaves <BROKER_URL> unreplaced.
         */
        fun start(
            context: Context,
            urlToLaunch: String,
            intent: String,
            brokerConfig: BrokerConfig?
        ) {
            val activityIntent = Intent(context, ComplianceDialogActivity::class.java)
            activityIntent.putExtra("url", urlToLaunch)
            activityIntent.putExtra("intentType", intent)
            activityIntent.putExtra("brokerConfig", brokerConfig)
            context.startActivity(activityIntent)
        }
    }


}
