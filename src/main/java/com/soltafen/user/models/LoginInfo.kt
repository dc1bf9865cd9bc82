/*
 * Serializable login session keyed by userId; its vars are set after construction.
 */
package com.soltafen.user.models

import java.io.Serializable

data class LoginInfo(val userId: String? = ""):Serializable {
    var token: String? = ""  //令牌
    var uuid: String? = ""
    var expire: String? = ""
    var expiration: String? = ""
    var tenantId: String? = ""
    var employeeId: String? = ""
    var applicationId: String? = ""
    var randomKey: String? = ""
    /**
     * Defaults to null rather than an empty string.
     */
    var userStatus: UserStatus? = null
}
