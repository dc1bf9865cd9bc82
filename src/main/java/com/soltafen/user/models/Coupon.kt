/*
 * Holds one coupon filled from JSON by Gson, where the coupon's usage state arrives under the key
 * state and is stored in type.
 */
package com.soltafen.user.models

import com.google.gson.annotations.SerializedName

/**
 * 优惠券实体类
 */

data class Coupon(val id: String? = "") {
    @SerializedName("state")
    var type: Int = 0//1未使用 2.已使用 3已过期
    val serviceModuleIds:String?=""
    val createTime: String? = ""
    val expiryDate: String? = ""
    val day: String? = ""
    val money: Double? = 0.0
    val fullMoney:Double?=0.0
}
