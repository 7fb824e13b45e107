/*
 * Response models for transaction status, order details, market status, broker redirects and lead
 * auth. Every field is nullable except PollStatusResponse.transaction.
 */
package com.prirovia.gateway.data.models

data class PollStatusResponse(val transaction: Transaction)

/**
 * TransactionProcessActivity treats status COMPLETED as success and maps intent CONNECT to a
 * connect result.
 */
data class Transaction(
    val transactionId: String?,
    val status: String?,
    val intent: String?,
    val expired: Boolean?,
    val expireAt: String?,
    val orderConfig: OrderConfig?,
    val config: TransactionConfig?,
    val data: String?
)

data class OrderConfig(val type: String?, val orderId: String?)

data class TransactionConfig(val amo: Boolean?)

data class MarketStatus(val marketOpen: Boolean?, val amoActive: Boolean?)

data class BrokerRedirectParams(val redirectUrl: String?)

data class LeadAuth(val token: String?)
