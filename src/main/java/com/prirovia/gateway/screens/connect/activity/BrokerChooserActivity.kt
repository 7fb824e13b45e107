/*
 * Shows one row per broker from the session's init response. A tap stores the broker and opens the
 * next consent screen, while back reports CLOSED_BROKER_CHOOSER to the partner. Both paths finish
 * this screen so it does not stay on the back stack.
 */
package com.prirovia.gateway.screens.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.prirovia.gateway.R
import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.common.ComplianceDialogActivity
import core.GatewayCore

/**
 * Lists the session's brokers. A pick goes on to the consent for the user's connected broker,
 * else to the browser consent dialog.
 */
class BrokerChooserActivity : AppCompatActivity() {

    /**
     * Read once at construction, but it is the shared singleton, so later changes to it are still
     * seen.
     */
    private val session = GatewayCore.getInstance().getSessionData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broker_chooser)
        // The same list feeds both the adapter and the click handler, so a row's position indexes
        // the matching broker.
        val brokers = session.brokerConfigs
        findViewById<ListView>(R.id.broker_list).apply {
            adapter = ArrayAdapter(this@BrokerChooserActivity, android.R.layout.simple_list_item_1,
                brokers.map { it.brokerDisplayName })
            setOnItemClickListener { _, _, position, _ -> selectBroker(brokers[position]) }
        }
    }

    private fun selectBroker(brokerConfig: BrokerConfig) {
        // Stored before the next screen starts, so that screen and fillPlaceholders see this
        // broker.
        session.selectedBroker = brokerConfig
        // A missing transaction type is passed on as an empty string.
        val intentType = session.transactionType.orEmpty()
        // If init is missing, the right side is null, and only a broker whose id is null would
        // match.
        if (brokerConfig.broker == session.init?.connectedBroker) {
            ConnectedConsentActivity.start(this, session.transactionId, intentType, brokerConfig)
        } else {
            ComplianceDialogActivity.start(this, session.transactionId, intentType, brokerConfig)
        }
        // Finishing after starting the next screen means back from that screen does not return
        // here.
        finish()
    }

    /**
     * Back sends CLOSED_BROKER_CHOOSER through sendResult and closes with finish; super is not
     * called.
     */
    override fun onBackPressed() {
        val error = SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER
        PriroviaGatewaySdk.sendResult(false, PriroviaGatewaySdk.Result.ERROR, null, error.code, error.error)
        finish()
    }

    companion object {
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, BrokerChooserActivity::class.java))
        }
    }
}
