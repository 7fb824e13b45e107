/*
 * What the partner's success callback receives: the kind of result, the transaction id and raw
 * data.
 */
package com.prirovia.gateway.data.models

import com.prirovia.gateway.portal.PriroviaGatewaySdk

data class TransactionResult(val result: PriroviaGatewaySdk.Result, val transactionId: String?, val data: String?)
