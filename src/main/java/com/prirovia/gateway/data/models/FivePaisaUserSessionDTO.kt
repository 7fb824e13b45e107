/*
 * A mutable holder for four optional session values, all of them null until set.
 */
package com.prirovia.gateway.data.models

class FivePaisaUserSessionDTO {
    var fivePJwt: String? = null
    var fivePSessionToken: String? = null
    var fivePClientId: String? = null
    var fivePClientStatus: Int? = null
}
