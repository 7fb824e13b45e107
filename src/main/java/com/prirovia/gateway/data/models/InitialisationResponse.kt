/*
 * Session init's answer. gatewayConfig and brokerConfigs are non-null, unlike every other field
 * here.
 */
package com.prirovia.gateway.data.models

data class InitialisationResponse(
    val gatewayName: String?,
    val gatewayToken: String?,
    val userStatus: String?,
    val connectedBroker: String?,
    val smallplugUrl: String?,
    val gatewayConfig: GatewayConfig,
    val brokerConfigs: List<BrokerConfig>
)
