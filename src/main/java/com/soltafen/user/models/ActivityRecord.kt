/*
 * Serializable activity record holding order, recharge and credited amounts.
 */
package com.soltafen.user.models

import java.io.Serializable

data class ActivityRecord(val driverId: String? = ""):Serializable {

    /**
     * Body vals are excluded from equals, hashCode and copy, which see only driverId.
     */
    val id: String? = ""
    val userId: String? = ""
    val activityType: String? = ""  //活动类型
    val orderMoney: Double? = 0.0  //订单金额
    val activityId: String? = ""  //活动id
    val payMoney: Double? = 0.0  //充值金额
    val activityMoney: Double? = 0.0
    val realActivityMoney: Double? = 0.0  //实到金额
}
