/*
 * Answers one request with either a result or an error code, message and optional data.
 */
package com.prirovia.gateway.data.listeners

interface DataListener<T> {
    fun onSuccess(response: T)

    fun onFailure(errorCode: Int, errorMessage: String, data: String?)
}
