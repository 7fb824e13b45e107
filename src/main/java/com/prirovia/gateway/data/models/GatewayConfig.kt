/*
 * Nested models for the gateway configuration, with every field nullable. Because every
 * GatewayConfig field defaults to null, SessionData can return an empty GatewayConfig() when init
 * has not run.
 */
package com.prirovia.gateway.data.models

/**
 * The gateway's configuration as session init returns it: texts and switches of the SDK's screens.
 */
data class GatewayConfig(
    val displayName: String? = null,
    val pwaUrl: String? = null,
    val mixpanel: MixpanelConfig? = null,
    val preConnect: Popup? = null,
    val preBrokerChooser: Popup? = null,
    val browserConsent: BrowserConsent? = null,
    val clickToContinue: ClickToContinue? = null
)

data class MixpanelConfig(val projectKey: String?)

/**
 * The shared shape of the preConnect and preBrokerChooser popups.
 */
data class Popup(val show: Boolean?, val title: String?, val subTitle: String?)

data class BrowserConsent(
    val show: Boolean?,
    val repeat: Boolean?,
    val title: String?,
    val subTitle: String?,
    val positiveBtnTxt: String?,
    val negativeBtnTxt: String?
)

data class ClickToContinue(val subTitle2: Subtitle2?)

data class Subtitle2(val holdingImport: String?, val fetchFunds: String?, val transaction: String?, val default: String?)
