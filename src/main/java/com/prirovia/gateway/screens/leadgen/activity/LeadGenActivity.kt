/*
 * Gathers lead-generation parameters, passed as a serialized HashMap extra, and adds the session's
 * pwaUrl and lead status. It then hands them to FivePaisaPwaActivity and finishes. When the params
 * already contain an email, its own layout is never shown.
 */
package com.prirovia.gateway.screens.leadgen.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.prirovia.gateway.R
import core.GatewayCore

/**
 * Sign-up with the gateway's broker: asks for the email when the params lack it, then opens the
 * broker's web app.
 */
class LeadGenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val params = intent.getSerializableExtra("params") as HashMap<String, String>? ?: HashMap()
        // Returns before setContentView, so this screen shows nothing of its own.
        if (params["email"] != null) {
            openPwa(params)
            return
        }
        setContentView(R.layout.activity_lead_gen)
        val email = findViewById<EditText>(R.id.lead_gen_email)
        findViewById<Button>(R.id.lead_gen_continue).setOnClickListener {
            // Whitespace-only input counts as blank and only shows a toast; a saved email is
            // trimmed.
            if (email.text.isBlank()) {
                Toast.makeText(this, R.string.lead_gen_email_required, Toast.LENGTH_SHORT).show()
            } else {
                params["email"] = email.text.toString().trim()
                openPwa(params)
            }
        }
    }

    private fun openPwa(params: HashMap<String, String>) {
        val session = GatewayCore.getInstance().getSessionData()
        // pwaUrl is always overwritten from the session and is empty when there is no config.
        // leadStatus keeps any value the caller supplied.
        params["pwaUrl"] = session.gatewayConfig.pwaUrl.orEmpty()
        params.getOrPut("leadStatus") { session.init?.userStatus.orEmpty() }
        FivePaisaPwaActivity.start(this, params)
        // Finishing keeps this screen off the back stack once the web app opens.
        finish()
    }

    companion object {
        fun start(activity: Activity, params: HashMap<String, String>?) {
            val intent = Intent(activity, LeadGenActivity::class.java)
            // Without params no extra is added, and onCreate then starts from an empty map.
            if (params != null) {
                intent.putExtra("params", params)
            }
            activity.startActivity(intent)
        }
    }
}
