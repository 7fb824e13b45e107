/*
 * Shows the page given in the "URL" extra inside a WebView and takes the place of the activity
 * that launched it. The main WebView has JavaScript, DOM storage and multi-window support enabled.
 * When a page opens a new window, onCreateWindow adds a second WebView to the same container,
 * sized like the main one; that WebView is removed and destroyed when the page closes it. In both
 * WebViews a main-frame load error or any SSL error finishes the whole activity, and every
 * navigation stays inside the WebView. Cookies are accepted, but third-party cookies are turned
 * off for the main view.
 */
package com.prirovia.gateway.screens.common

import android.app.Activity
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import databinding.ScgatewayActivityGenericWebViewBinding

class GenericWebViewActivity : AppCompatActivity() {
    lateinit var binding : ScgatewayActivityGenericWebViewBinding
    /**
     * Refers only to the most recently opened pop-up; each onCreateWindow call overwrites it.
     */
    lateinit var newTabWebView : WebView
    /**
     * Its current pixel size is copied into each pop-up's layout params.
     */
    lateinit var mainWebView : WebView
    companion object{
        /**
         * Finishes the calling activity, so going back from this screen does not return to it.
         */
        fun start(activity: Activity, url : String) {
            val intent = Intent(activity, GenericWebViewActivity::class.java)
            intent.putExtra("URL", url)
            activity.startActivity(intent)
            activity.finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScgatewayActivityGenericWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mainWebView = binding.webView
         binding.webView.apply {
             settings.javaScriptEnabled = true
             settings.domStorageEnabled = true
             settings.databaseEnabled = true
             settings.javaScriptCanOpenWindowsAutomatically = true
             settings.setSupportMultipleWindows(true)
             settings.allowFileAccess = true
             settings.allowContentAccess = true
             settings.allowUniversalAccessFromFileURLs = false
             settings.allowFileAccessFromFileURLs = false
             settings.javaScriptCanOpenWindowsAutomatically = true

             webViewClient = object : WebViewClient() {

                 // The loader is hidden once the first page content is about to be drawn, not when
                 // loading ends.
                 override fun onPageCommitVisible(view: WebView?, url: String?) {
                     super.onPageCommitVisible(view, url)
                     binding.lavGenericWebViewActivityWebviewLoader.visibility = android.view.View.GONE
                 }

                 override fun onReceivedError(
                     view: WebView?,
                     request: WebResourceRequest?,
                     error: WebResourceError?
                 ) {
                     super.onReceivedError(view, request, error)
                     // This callback fires for any failing resource, such as an image or iframe;
                     // only a failing page closes the screen.
                     if (request?.isForMainFrame == true) finish()
                 }

                 override fun onReceivedSslError(
                     view: WebView?,
                     handler: SslErrorHandler?,
                     error: SslError?
                 ) {
                     // Cancelling refuses the certificate and stops the load; the screen then
                     // closes instead of showing the page.
                     handler?.cancel()
                     finish()
                 }

                 override fun shouldOverrideUrlLoading(
                     view: WebView?,
                     request: WebResourceRequest?
                 ): Boolean {
                     // Returning false makes the WebView load every navigation itself rather than
                     // handing it to another app.
                     return false
                 }

             }
             webChromeClient = object : WebChromeClient() {
                 // Pop-up windows open in a new WebView laid over the main one
                 override fun onCreateWindow(
                     view: WebView?,
                     isDialog: Boolean,
                     isUserGesture: Boolean,
                     resultMsg: Message?
                 ): Boolean {
                     newTabWebView = WebView(this@GenericWebViewActivity)
                     newTabWebView.visibility = android.view.View.VISIBLE
                     binding.webViewContainer.addView(newTabWebView)
                     newTabWebView.layoutParams =
                         FrameLayout.LayoutParams(mainWebView.width, mainWebView.height)
                     // The pop-up gets the same JavaScript, storage and window settings, but its
                     // content access and file-URL flags keep the WebView defaults.
                     newTabWebView.settings.javaScriptEnabled = true
                     newTabWebView.settings.domStorageEnabled = true
                     newTabWebView.settings.databaseEnabled = true
                     newTabWebView.settings.javaScriptCanOpenWindowsAutomatically = true
                     newTabWebView.settings.setSupportMultipleWindows(true)
                     newTabWebView.settings.allowFileAccess = true
                     // An error in the pop-up finishes the whole activity, not just the pop-up.
                     newTabWebView.webViewClient = object : WebViewClient() {

                         override fun onPageFinished(view: WebView?, url: String?) {
                             super.onPageFinished(view, url)
                         }

                         override fun onReceivedError(
                             view: WebView?,
                             request: WebResourceRequest?,
                             error: WebResourceError?
                         ) {
                             super.onReceivedError(view, request, error)
                             if (request?.isForMainFrame == true) finish()
                         }

                         override fun onReceivedSslError(
                             view: WebView?,
                             handler: SslErrorHandler?,
                             error: SslError?
                         ) {
                             handler?.cancel()
                             finish()
                         }

                         override fun shouldOverrideUrlLoading(
                             view: WebView?,
                             request: WebResourceRequest?
                         ): Boolean {
                             return false
                         }
                     }
                     newTabWebView.webChromeClient = object : WebChromeClient() {
                         // The closing window is hidden, taken out of the container, then destroyed.
                         override fun onCloseWindow(window: WebView?) {
                             super.onCloseWindow(window)
                             window?.visibility = (android.view.View.GONE)
                             binding.webViewContainer.removeView(window)
                             window?.destroy()
                         }
                     }
                     // Passing the new WebView back through the transport and sending the message
                     // makes the requested window load into it; returning true reports that a
                     // window was created.
                     val transport: WebView.WebViewTransport? =
                         resultMsg?.obj as WebView.WebViewTransport
                     transport?.webView = newTabWebView
                     resultMsg?.sendToTarget()
                     return true
                 }
             }
         }

        // CookieManager is one instance shared by all WebViews in the process. The third-party
        // cookie setting below applies only to the main view, so the pop-up keeps its default.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        if (binding.webView != null) {
            cookieManager.setAcceptThirdPartyCookies(binding.webView, false)
        }
        val url  = intent.getStringExtra("URL")
        // Without a "URL" extra nothing is loaded and the loader stays visible.
        url?.let { binding.webView.loadUrl(it) }
    }

    /**
     * Back closes the screen right away, without stepping back through WebView history or closing
     * an open pop-up first.
     */
    override fun onBackPressed() {
        finish()
    }
}
