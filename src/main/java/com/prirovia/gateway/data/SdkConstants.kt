/*
 * Fixed error codes 1001 to 1009, each paired with the message that partner listeners receive.
 */
package com.prirovia.gateway.data

object SdkConstants {

    /**
     * The codes and messages the partner's listeners receive.
     */
    enum class ErrorMap(val code: Int, val error: String) {
        SDK_INIT_ERROR(1001, "SDK is not initialised"),
        /**
         * Also the fallback: answer uses this code and message when a failure carries neither.
         */
        API_ERROR(1002, "Gateway API request failed"),
        INVALID_TRANSACTION_ID(1003, "Invalid transaction id"),
        NO_BROKER_ERROR(1004, "No broker is available"),
        TRANSACTION_EXPIRED_BEFORE(1005, "Transaction expired"),
        MARKET_CLOSED_ERROR(1006, "Market is closed"),
        CLOSED_BROKER_CHOOSER(1007, "User closed the broker chooser"),
        SIGNUP_OTHER_BROKER(1008, "User chose to sign up with another broker"),
        /**
         * TransactionProcessActivity sends this when the user returns without a completed
         * transaction or connect.
         */
        USER_CANCELLED(1009, "User left the broker page before completing the transaction")
    }
}
