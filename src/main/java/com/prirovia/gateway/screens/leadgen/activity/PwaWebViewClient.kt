/*
 * WebViewClient for the PWA screen. It reveals the header and card once the first page becomes
 * visible, aborts the flow on any SSL error, and sends mailto and tel links to external apps while
 * keeping other URLs in the same WebView. It writes activity.pageReady and reads pwaBinding, so
 * the activity must have inflated its binding before loading.
 */
package com.prirovia.gateway.screens.leadgen.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import com.prirovia.gateway.R

internal class PwaWebViewClient(
    private val webView: WebView,
    private val activity: FivePaisaPwaActivity
) : WebViewClient() {

    @Suppress("DEPRECATION")
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)

        // Waits one second after the commit. pageReady makes the reveal happen once, so later
        // navigations do not animate again.
        webView.handler.postDelayed({
            if (!activity.pageReady) {
                activity.pwaBinding.pwaHeaderLayout.startAnimation(
                    AnimationUtils.loadAnimation(activity, R.anim.enter)
                )
                activity.pwaBinding.pwaHeaderLayout.visibility = View.VISIBLE
                activity.pwaBinding.pwaCardView.startAnimation(
                    AnimationUtils.loadAnimation(activity, R.anim.enter)
                )
                activity.pwaBinding.pwaCardView.visibility = View.VISIBLE
                view?.setBackgroundColor(Color.WHITE)
                activity.pageReady = true
            }
        }, 1000)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // cancel stops the load, and the flow then ends with an error result.
        handler?.cancel()
        activity.finishWithError()
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null) {
            val intent: Intent
            if (url.startsWith(WebView.SCHEME_MAILTO, ignoreCase = true)) {
                intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:")
                intent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf("support@broker.example")
                )
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Mail to broker support"
                )
            } else if (url.startsWith("tel:", ignoreCase = true)) {
                intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${url.substring(4).take(15)}")
            } else {
                view?.loadUrl(url)
                return true
            }
            // resolveActivity confirms that an installed app can handle the intent. Otherwise it
            // only logs, for mail links as well.
            if (activity.packageManager?.let { intent.resolveActivity(it) } != null) {
                activity.startActivity(intent)
            } else {
                Log.e(activity.tag, "Failed to launch DIAL intent")
            }
        }
        return true
    }
}
