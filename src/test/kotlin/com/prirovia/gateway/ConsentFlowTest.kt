/*
 * Covers what happens after the broker chooser: the broker pick, ConnectedConsentActivity, and
 * ComplianceDialogActivity. ComplianceDialogActivity uses stored preferences and the gateway
 * config's browserConsent to decide whether to show an allow/deny dialog before it starts
 * TransactionProcessActivity. The helpers check each started intent's url, intentType,
 * brokerConfig and consentApplied extras, swap browserConsent inside session.init, and collect the
 * visible texts of a dialog. Preferences persist between steps within a test, so the order of
 * steps in the dialog test decides which branch each step reaches.
 */
package com.prirovia.gateway

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.data.models.BrowserConsent
import com.prirovia.gateway.screens.common.ComplianceDialogActivity
import com.prirovia.gateway.screens.connect.activity.BrokerChooserActivity
import com.prirovia.gateway.screens.connect.activity.ConnectedConsentActivity
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import utils.PreferenceHelper

class ConsentFlowTest : GatewayTest() {

    private val closed = error(ErrorMap.CLOSED_BROKER_CHOOSER)
    /**
     * A getter, so each use fetches the preferences afresh and sees the latest commit.
     */
    private val prefs get() = PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication(), "com.prirovia.gateway")

    /**
     * Clicks the row by taking its view straight from the adapter, so no laid-out list row is
     * needed.
     */
    private fun BrokerChooserActivity.pick(position: Int) = findViewById<ListView>(R.id.broker_list).run {
        performItemClick(adapter.getView(position, null, this), position, position.toLong())
    }

    /**
     * nextStartedActivity removes the intent it returns, so successive calls check successive
     * launches.
     */
    private fun assertStarted(screen: Class<*>, url: String, intentType: String): Intent {
        val intent = application.nextStartedActivity ?: throw AssertionError("no screen was started")
        assertEquals(screen.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
        assertEquals(intentType, intent.getStringExtra("intentType"))
        return intent
    }

    private fun assertBroker(screen: Class<*>, url: String, intentType: String, broker: String) =
        assertStarted(screen, url, intentType).also {
            assertEquals(broker, it.getParcelableExtra<BrokerConfig>("brokerConfig")?.broker)
        }

    /**
     * The default is the opposite of the expected value, so a missing consentApplied extra fails
     * the check instead of passing.
     */
    private fun assertProcess(consent: Boolean) = assertEquals(consent,
        assertStarted(TransactionProcessActivity::class.java, "txn-connect", "CONNECT").getBooleanExtra("consentApplied", !consent))

    /**
     * Requires init to have completed. It replaces session.init with a copy that differs only in
     * browserConsent.
     */
    private fun useConsent(consent: BrowserConsent) = session.init!!.let {
        session.init = it.copy(gatewayConfig = it.gatewayConfig.copy(browserConsent = consent))
    }

    /**
     * Defaults to the first broker config. The dialog screen is started from a fresh partner
     * activity and then built from the recorded intent.
     */
    private fun dialogScreen(broker: BrokerConfig = session.brokerConfigs[0]): ComplianceDialogActivity =
        ComplianceDialogActivity.start(partnerActivity(), "txn-connect", "CONNECT", broker).let { nextScreen() }

    /**
     * Returns null once the latest dialog has been dismissed, so a test can assert that no dialog
     * is showing.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    private fun answerDialog(button: Int) {
        shownDialog()!!.getButton(button).performClick()
        // Runs the work the button click posted, such as finishing the screen and starting the
        // next one, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the views depth first and keeps only TextViews that are shown. Dialog buttons are
     * TextViews, so their labels follow the title and message in layout order.
     */
    private fun texts(view: View): List<String> = if (view is ViewGroup) {
        (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    } else listOfNotNull((view as? TextView)?.takeIf { it.isShown }?.text?.toString())

    @Test
    fun connectedBrokerPickGoesThroughConsentAnyOtherPickToTheDialog() {
        val chooser = chooser("partner-connected", "txn-holdings")
        val list = chooser.findViewById<ListView>(R.id.broker_list)
        assertEquals(listOf("Alpha Broker", "Beta Broker", "Frame Broker"), List(list.count) { list.adapter.getItem(it) })
        // Position 1 is Beta Broker, the broker this token is already connected with.
        chooser.pick(1)
        assertTrue(chooser.isFinishing)
        assertEquals("betabroker", session.selectedBroker?.broker)
        // Builds the consent screen from the very intent that assertBroker checked.
        val consent = Robolectric.buildActivity(ConnectedConsentActivity::class.java,
            assertBroker(ConnectedConsentActivity::class.java, "txn-holdings", "HOLDINGS_IMPORT", "betabroker")).setup().get()
        assertEquals("Allow Demo Gateway to use your Beta Broker account.", consent.text(R.id.scgateway_tv_connected_consent_text))
        assertEquals("Continue with Beta", consent.text(R.id.scgateway_tv_broker_name))
        consent.findViewById<View>(R.id.scgateway_btn_continue).performClick()
        assertTrue(consent.isFinishing)
        // Continue passes on the same url, intent type and broker to the dialog screen.
        assertBroker(ComplianceDialogActivity::class.java, "txn-holdings", "HOLDINGS_IMPORT", "betabroker")

        // answers holds only this back press, which shows the earlier pick answered nothing.
        val back = chooser("partner-new", "txn-connect")
        back.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(listOf(closed), answers)
    }

    @Test
    fun consentSubtitleFollowsTheSessionIntentAndCloseOrBackAnswersClosed() {
        init("partner-connected")
        // Sets the listener directly, because no transaction is triggered in this test.
        session.transactionListener = partner
        val beta = session.brokerConfigs[1]
        val subtitles = mapOf(
            "HOLDINGS_IMPORT" to "Import your Beta Broker holdings into Demo Gateway",
            "FETCH_FUNDS" to "Let Demo Gateway see the funds in your Beta Broker account",
            "smt" to "Place this order through Beta Broker on Demo Gateway",
            "CONNECT" to "Connect your Beta Broker account to Demo Gateway",
        )
        // Each loop pass changes the session type, then starts and builds its own consent screen,
        // so screens keeps one screen per type in map order.
        val screens = subtitles.map { (type, subtitle) ->
            session.transactionType = type
            // the extra's intent type differs: the subtitle follows the session's
            ConnectedConsentActivity.start(partnerActivity(), "txn-x", "HOLDINGS_IMPORT", beta)
            nextScreen<ConnectedConsentActivity>().also {
                // The type is the failure message, so a mismatch names the type whose subtitle was
                // wrong.
                assertEquals(type, subtitle, it.text(R.id.scgateway_tv_connected_consent_sub_title))
            }
        }
        // The close icon on the first screen and back on the second must each answer closed once.
        screens[0].findViewById<View>(R.id.scgateway_iv_close).performClick()
        screens[1].onBackPressed()
        assertTrue(screens[0].isFinishing && screens[1].isFinishing)
        assertEquals(listOf(closed, closed), answers)
    }

    @Test
    fun dialogAsksOnRepeatOrWhenNothingIsStoredAndADenialBeatsAConsent() {
        init("partner-new")
        var screen = dialogScreen()
        // With nothing stored, the dialog shows. Deny stores denied_consent and starts the process
        // with consent false.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs.getBoolean("denied_consent", false) && screen.isFinishing)
        assertProcess(false)

        // browser_consent and denied_consent are now both true. No dialog shows and consent stays
        // false, so the denial wins.
        prefs.edit().putBoolean("browser_consent", true).commit()
        assertTrue(dialogScreen().isFinishing)
        assertNull(shownDialog())
        assertProcess(false)

        // With only the consent left, the dialog is skipped and consent is true.
        prefs.edit().remove("denied_consent").commit()
        assertTrue(dialogScreen().isFinishing)
        assertProcess(true)

        // A stored denial plus repeat = true brings the dialog back, and nothing starts until it
        // is answered. Allow then stores browser_consent.
        prefs.edit().clear().putBoolean("denied_consent", true).commit()
        useConsent(session.gatewayConfig.browserConsent!!.copy(repeat = true))
        screen = dialogScreen()
        assertNull(application.peekNextStartedActivity())
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("browser_consent", false) && screen.isFinishing)
        assertProcess(true)

        // without the consent shown nobody is asked and consent is false
        init("partner-noconsent")
        // With this partner's config, the screen finishes at once and consent is false.
        assertTrue(dialogScreen().isFinishing)
        assertProcess(false)
    }

    @Test
    fun dialogTitleDropsTheLoginHostsFirstLabelElseUsesTheResources() {
        init("partner-new")
        val alpha = session.brokerConfigs[0]
        session.selectedBroker = alpha
        val login = "https://login.broker.example/auth?x=1"
        // Builds a broker from alpha's names with this login URL. The title then comes from the
        // host login.broker.example with its first label dropped, which gives broker.example.
        dialogScreen(alpha.run { BrokerConfig(broker, brokerDisplayName, brokerShortName, login, gatewayLoginConsent, false) })
        val dialog = shownDialog()!!
        assertEquals(listOf("Open broker.example?", "Demo Gateway opens your Alpha Broker login", "Deny", "Allow"),
            texts(dialog.window!!.decorView))
        // Back does not dismiss the dialog, so only a button can answer it.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        // With null in its last four fields, the title, message and button labels fall back to
        // resource strings.
        useConsent(BrowserConsent(true, false, null, null, null, null))
        dialogScreen()
        assertEquals(listOf("Open your broker with Demo Gateway?",
            "Demo Gateway will open your broker's login page in your browser.", "Cancel", "Yes"),
            texts(shownDialog()!!.window!!.decorView))
    }
}
