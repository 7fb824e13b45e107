/*
 * Reads what a web flow needs from the session. A missing gateway name or page URL comes back as
 * an empty string, and a missing token or user status as null. It answers the listener the session
 * keeps for that flow with a TRANSACTION result that has no code.
 */
package viewmodel

import com.prirovia.gateway.portal.PriroviaGatewaySdk
import core.SessionData
import network.GatewayApi

class SmallPlugViewModel(session: SessionData, api: GatewayApi) : GatewayBaseViewModel(session, api) {

    fun getGatewayName(): String = session.currentGateway.orEmpty()

    fun getGatewayToken(): String? = session.init?.gatewayToken

    fun getUserStatus(): String? = session.init?.userStatus

    fun getSmallplugUrl(): String = session.init?.smallplugUrl.orEmpty()

    fun getTransactionId(): String = session.transactionId

    /**
     * Answers the partner that opened SmallPlug.
     */
    fun sendTransactionResult(success: Boolean, transactionId: String?, data: String?, message: String?) {
        PriroviaGatewaySdk.answer(session.smallPlugListener, success, PriroviaGatewaySdk.Result.TRANSACTION,
            transactionId, data, null, message)
    }
}
