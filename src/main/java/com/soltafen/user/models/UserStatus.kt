package com.soltafen.user.models

import java.io.Serializable

/**
 * Account status sent with LoginInfo.
 */
data class UserStatus(val status: Int? = 0) : Serializable
