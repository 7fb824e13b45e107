/*
 * Decides what happens when the logout flow redirects to a broker. It selects the first broker
 * config from the view model and either opens ComplianceDialogActivity at once or, for an iframe
 * platform whose redirect is not yet handled, first waits on the view model's redirect params
 * LiveData. Having no broker or getting an ERROR result is reported through the view model, and
 * every path ends by finishing this activity.
 */
package com.prirovia.gateway.screens.common

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.BrokerRedirectParams
import core.GatewayCore
import factory.AppViewModelFactory
import logout.LogoutRedirectViewModel
import com.prirovia.gateway.R
import state.Resource
import state.Status
import util.ContextUtils
import javax.inject.Inject

class LogoutRedirectActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: AppViewModelFactory

    val viewModel by lazy {
        ViewModelProvider(
            this,
            viewModelFactory
        ).get(LogoutRedirectViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must run before proceedWithBroker reads viewModel, because the lazy provider
        // needs the lateinit viewModelFactory.
        GatewayCore.getInstance().getAppComponent().inject(this)
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_logout_redirect)

        proceedWithBroker()


    }

    private fun observeRedirectParams() {
        viewModel.getBrokerRedirectParams().observe(this@LogoutRedirectActivity, Observer { result ->
            handleResult(result)
        })
    }

    /**
     * Each emitted result ends this screen. Non-null data opens the compliance dialog, an ERROR
     * status reports the API error code, and both can happen for the same result.
     */
    private fun handleResult(result: Resource<BaseReponseDataModel<BrokerRedirectParams>>) {

        if (result.data != null) {
            launchComplianceDialog()
        }

        if (result.status == Status.ERROR) {
            viewModel.sendError(SdkConstants.ErrorMap.API_ERROR.code, SdkConstants.ErrorMap.API_ERROR.error)
        }

        finish()

    }

    private fun launchComplianceDialog() {

        val transactionId = viewModel.getTransactionId()
        // The !! relies on proceedWithBroker having called setSelectedBroker before this runs.
        val brokerConfig = viewModel.getSelectedBrokerConfig()!!

        ComplianceDialogActivity.start(
            this@LogoutRedirectActivity,
            transactionId,
            "NON_TRANSACTIONAL_INTENT",
            brokerConfig
        )
        finish()
    }

    private fun proceedWithBroker() {
        // Only the first broker config is used. Redirect params are awaited only for an iframe
        // platform whose redirect has not been handled yet; otherwise the dialog opens at once.
        if (viewModel.getBrokerConfigs().isNotEmpty()) {
            val brokerConfig = viewModel.getBrokerConfigs()[0]
            viewModel.setSelectedBroker(brokerConfig, ContextUtils.getContextInfo(this))
            if (brokerConfig.isIframePlatform && !viewModel.isRedirectHandled()) {

                observeRedirectParams()

            } else
                launchComplianceDialog()
        } else {
            viewModel.sendError(
                SdkConstants.ErrorMap.NO_BROKER_ERROR.code,
                SdkConstants.ErrorMap.NO_BROKER_ERROR.error
            )
            finish()
        }
    }

    companion object {

        fun start(activity: Activity) {
            val intent = Intent(activity, LogoutRedirectActivity::class.java)
            activity.startActivity(intent)
        }
    }

}
