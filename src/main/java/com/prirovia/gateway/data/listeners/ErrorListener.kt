/*
 * A failure callback with a code, a message and optional extra data.
 */
package com.prirovia.gateway.data.listeners

interface ErrorListener {
    fun onError(errorCode: Int, errorMessage: String, data: String?)
}
