/*
 * Carries the partner's auth token into PriroviaGatewaySdk.init.
 */
package com.prirovia.gateway.data.requests

data class InitRequest(val authToken: String)
