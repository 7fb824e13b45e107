/*
 * Adds a success callback to ErrorListener; it is used for both transactions and SmallPlug.
 */
package com.prirovia.gateway.data.listeners

import com.prirovia.gateway.data.models.TransactionResult

interface TransactionResponseListener : ErrorListener {
    fun onSuccess(transactionResult: TransactionResult)
}
