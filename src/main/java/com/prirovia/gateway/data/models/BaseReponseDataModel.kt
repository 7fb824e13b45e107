/*
 * A generic wrapper whose nullable data field carries a response payload.
 */
package com.prirovia.gateway.data.models

data class BaseReponseDataModel<T>(val data: T?)
