/*
 * Read-only WeChat prepay fields; packageString maps the JSON key "package", since package is a
 * Kotlin keyword.
 */
package com.soltafen.user.models

import com.google.gson.annotations.SerializedName

/**
 * WeChat prepay parameters.
 */
data class PayInfo(val appId: String? = "") {
    val partnerId: String? = ""
    val prepayId: String? = ""
    val nonceStr: String? = ""
    val timeStamp: String? = ""
    @SerializedName("package")
    val packageString: String? = ""
    val sign: String? = ""
}
