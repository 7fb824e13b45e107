/*
 * Opens a url carried in the incoming link's query, choosing a custom tab, GenericWebViewActivity
 * or an external browser by its openType parameter. onResume drives the flow: the first pass reads
 * the link, and once customTabPackage is set a later resume closes the screen. The custom tab path
 * binds to Chrome's custom tabs service, and a CountDownTimer waits up to three seconds for the
 * session before launching. Launch failures go to the view model as an error result with code
 * 4005, and onDestroy cancels the timer and unbinds the connection.
 */
package com.prirovia.gateway.screens.common

import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.prirovia.gateway.data.OpenType
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity
import customtabs.CustomTabsPackages
import factory.AppViewModelFactory
import com.prirovia.gateway.R
import core.GatewayCore
import viewmodel.RedirectViewModel
import javax.inject.Inject

class RedirectActivity : AppCompatActivity() {

    @Inject
    lateinit var appViewModelFactory: AppViewModelFactory
    /**
     * Stays null until launchCustomTab runs, which sets it to the found package or to an empty
     * string. A non-null value therefore tells onResume that a tab was already launched.
     */
    var customTabPackage: String? = null
    /**
     * Holds the custom tab mode unless the link carries an openType query parameter.
     */
    var openType: String = OpenType.CUSTOMTAB.type


    val viewModel by lazy {
        ViewModelProvider(
            this,
            appViewModelFactory
        ).get(RedirectViewModel::class.java)
    }

    var customTabsSession: CustomTabsSession? = null
    var customTabsConnection: CustomTabsServiceConnection? = null
    lateinit var waitingForChromeInitCountDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        GatewayCore.getInstance().getAppComponent().inject(this)
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_redirect)

    }

    override fun onDestroy() {
        // Cancelling stops a pending tab launch once the screen is gone. The unbind is wrapped in
        // try because unbindService throws if the connection is not registered.
        if (::waitingForChromeInitCountDownTimer.isInitialized) waitingForChromeInitCountDownTimer.cancel()
        try {
            customTabsConnection?.let {
                unbindService(it)
                customTabsConnection = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Returning from a launched custom tab resumes this activity with customTabPackage set,
        // which closes it.
        if (customTabPackage != null)
            finish()
        else
            handleIntent()


    }

    private fun handleIntent() {

        if (intent.dataString != null) {

            Log.e("mytag", intent.dataString!!)

            val uri = Uri.parse(intent.dataString!!)


            // An openType value that matches none of the three OpenType types falls to the final
            // finish without opening the url.
            val opType = uri.getQueryParameter("openType")
            if (opType != null) {
                openType = opType
            }


            // getQueryParameter has already decoded it
            val url = uri.getQueryParameter("url")



            // A link without a url parameter opens nothing and leaves the activity open.
            if (url != null) {
                try {
                    if (openType == OpenType.CUSTOMTAB.type) {
                        startCustomTabWithDelay(url)
                    } else if (openType == OpenType.WEBVIEW.type)
                        GenericWebViewActivity.start(this, url)
                    else if (openType == OpenType.BROWSER.type) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        finish()
                    } else finish()


                } catch (e: Exception) {
                    // Reached when dispatching throws, for example when no activity handles the
                    // browser intent. Failures inside the later timer callbacks are caught in
                    // launchCustomTab instead.
                    viewModel.sendResult(
                        false, PriroviaGatewaySdk.Result.ERROR, null,
                        4005, "Please install Google Chrome to continue."
                    )
                    finish()
                }
            }
        }
    }

    private fun startCustomTabWithDelay(url: String) {
        customTabsConnection = CustomTabsConnection()

        // The bind result is not checked. If Chrome's service never connects, customTabsSession
        // stays null and the timer launches a tab without a session.
        CustomTabsClient.bindCustomTabsService(this@RedirectActivity, "com.android.chrome", customTabsConnection!!)

        // Ticks at about 3, 2 and 1 seconds remaining. If the service connects 1.5 s in, the tick
        // at 2 s elapsed launches the tab and cancels the timer, so onFinish does not launch it
        // again; if it never connects, onFinish launches at 3 s.
        waitingForChromeInitCountDownTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (customTabsSession != null && customTabsConnection != null) {
                    launchCustomTab(url)
                    waitingForChromeInitCountDownTimer.cancel()
                }
            }

            override fun onFinish() {
                launchCustomTab(url)
            }
        }

        waitingForChromeInitCountDownTimer.start()

    }

    private fun launchCustomTab(url: String) {
        val builder = customTabsSession?.let { CustomTabsIntent.Builder(it) } ?: CustomTabsIntent.Builder()
        builder.enableUrlBarHiding()
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.custom_tab_toolbar))
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(resources, R.drawable.close_icon))
        builder.setStartAnimations(this, R.anim.enter, android.R.anim.fade_out)
        builder.setExitAnimations(this, R.anim.enter, android.R.anim.fade_out)
        // When a specific package is required, failing to find one or to launch with it reports
        // code 4005 and finishes. Otherwise the empty string still marks the tab as launched for
        // onResume.
        if (TransactionProcessActivity.requiresCustomTabsPackage()) {
            customTabPackage = CustomTabsPackages.findPackage(this)
            if (customTabPackage != null) {
                Log.e("mytag", customTabPackage!!)
                try {

                    val customTabsIntent = builder.build()

                    customTabsIntent.intent.setPackage(customTabPackage)

                    customTabsIntent.launchUrl(this, Uri.parse(url).buildUpon().build())

                    Log.e("mytag", url)

                } catch (e: Exception) {
                    viewModel.sendResult(
                        false, PriroviaGatewaySdk.Result.ERROR, null,
                        4005, "Please install Google Chrome to continue."
                    )
                    finish()
                }
            } else {
                viewModel.sendResult(
                    false, PriroviaGatewaySdk.Result.ERROR, null,
                    4005, "Please install Google Chrome to continue."
                )
                finish()
            }
        } else {

            customTabPackage = ""

            try {
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(this, Uri.parse(url).buildUpon().build())
                Log.e("mytag2", url)
            } catch (e: Exception) {
                viewModel.sendResult(
                    false, PriroviaGatewaySdk.Result.ERROR, null,
                    4005, "Please install Google Chrome to continue."
                )
                finish()
            }

        }
    }


    inner class CustomTabsConnection : CustomTabsServiceConnection() {

        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {

            // The session is what the timer ticks wait for; its callback only logs navigation
            // events.
            customTabsSession = client.newSession(object : CustomTabsCallback() {
                override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                    super.onNavigationEvent(navigationEvent, extras)
                    Log.e("mytag", navigationEvent.toString())
                }
            })

        }

        /**
         * Left empty, so a session set earlier stays in customTabsSession after a disconnect.
         */
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }


}
