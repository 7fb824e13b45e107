/*
 * Adds no members; screens use it for the base view model's shared behaviour.
 */
package viewmodel

import core.SessionData
import network.GatewayApi

class RedirectViewModel(session: SessionData, api: GatewayApi) : GatewayBaseViewModel(session, api)
