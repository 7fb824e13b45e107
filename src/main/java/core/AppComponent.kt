/*
 * A hand-written injector. One overload per screen class copies the single AppViewModelFactory
 * into that screen, so every screen shares a factory built from the same session and API.
 * ComplianceDialogActivity and RedirectActivity take it in a property named appViewModelFactory,
 * and the others in viewModelFactory.
 */
package core

import com.prirovia.gateway.screens.common.ComplianceDialogActivity
import com.prirovia.gateway.screens.common.LogoutRedirectActivity
import com.prirovia.gateway.screens.common.RedirectActivity
import com.prirovia.gateway.screens.connect.activity.ConnectActivity
import com.prirovia.gateway.screens.connect.activity.ConnectedConsentActivity
import com.prirovia.gateway.screens.leadgen.activity.FivePaisaPwaActivity
import com.prirovia.gateway.screens.smallplug.activity.SmallPlugActivity
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity
import factory.AppViewModelFactory

/**
 * Sets each screen's view model factory, before the screen first reads its view model.
 */
class AppComponent(private val factory: AppViewModelFactory) {

    fun inject(activity: ConnectActivity) {
        activity.viewModelFactory = factory
    }

    fun inject(activity: ConnectedConsentActivity) {
        activity.viewModelFactory = factory
    }

    fun inject(activity: ComplianceDialogActivity) {
        activity.appViewModelFactory = factory
    }

    fun inject(activity: LogoutRedirectActivity) {
        activity.viewModelFactory = factory
    }

    fun inject(activity: RedirectActivity) {
        activity.appViewModelFactory = factory
    }

    fun inject(activity: TransactionProcessActivity) {
        activity.viewModelFactory = factory
    }

    /**
     * internal, like the SmallPlug overload, so it can be called only inside this module.
     */
    internal fun inject(activity: FivePaisaPwaActivity) {
        activity.viewModelFactory = factory
    }

    internal fun inject(activity: SmallPlugActivity) {
        activity.viewModelFactory = factory
    }
}
