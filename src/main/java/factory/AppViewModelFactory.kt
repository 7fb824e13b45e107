package factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import core.SessionData
import network.GatewayApi
import javax.inject.Inject

/**
 * Makes every view model of the SDK: each takes the session and the gateway API.
 */
class AppViewModelFactory @Inject constructor(
    private val session: SessionData,
    private val api: GatewayApi
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(SessionData::class.java, GatewayApi::class.java).newInstance(session, api)
}
