/*
 * A lazily created singleton. It builds the session, the API around that session and the injector
 * exactly once, so every caller of getInstance shares the same three objects.
 */
package core

import factory.AppViewModelFactory
import network.GatewayApi

class GatewayCore private constructor() {
    private val sessionData = SessionData()
    private val api = GatewayApi(sessionData)
    private val appComponent = AppComponent(AppViewModelFactory(sessionData, api))

    fun getAppComponent(): AppComponent = appComponent

    fun getSessionData(): SessionData = sessionData

    fun getApi(): GatewayApi = api

    companion object {
        private val core by lazy { GatewayCore() }

        fun getInstance(): GatewayCore = core
    }
}
