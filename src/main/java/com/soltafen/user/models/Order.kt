/*
 * Holds one ride order as a serializable record of addresses, coordinates, fees, driver and rating
 * details, refund data and a numeric state. Identity rests on id alone: equals, hashCode and
 * toString read only id, and the other fields never affect them. stateStr turns state into a
 * display label, and parseTime formats ridingTime or any given string through the parseCNTime
 * extension.
 */
package com.soltafen.user.models

import com.soltafen.user.response.parseCNTime
import java.io.Serializable

/**
 * Only id is a constructor property, so the generated copy() and component1() cover only id. A
 * copy keeps id, but every body property goes back to its initializer.
 */
data class Order(val id: String? = "") : Serializable {

    val couponMoney: Double? = 0.0
    val cancelMoney: Double? = 0.0
    val createTime: String? = ""
    var waitTime: String? = ""
    var waitTimeDriver: String? = ""
    var beginTravelTime: String? = ""
    var depAddress: String? = ""
    var depLat: Double? = 0.0
    var depLon: Double? = 0.0
    var destAddress: String? = ""
    var destLat: Double? = 0.0
    var destLon: Double? = 0.0
    val isDepPoint: Int? = 0
    val isDestPoint: Int? = 0
    var isEvaluate: Int? = 0
    val linkman: String? = ""
    val linkphone: String? = ""
    var money: Double? = 0.0
    val driverId: String? = ""
    var orderId: String? = ""
    var orderNo: String? = ""
    var discountMoney: Double? = 0.0
    val mark: String? = ""
    val payMoney: Double? = 0.0
    val payType: Int? = 0
    var ridingNum: String? = ""
    var ridingTime: String? = ""
    val ridingTimeLate: String? = ""
    val serviceName: String? = ""
    val serviceLineId: String? = ""
    val serviceTypeId: String? = ""
    val orderKm: Double? = 0.0
    val startFee: Double? = 0.0
    val orderFee: Double? = 0.0
    val orderLongFee: Double? = 0.0
    val orderLongKm: Double? = 0.0
    val orderNightKmFee: Double? = 0.0
    val orderNightTimeFee: Double? = 0.0
    val orderTimeFee: Double? = 0.0
    val orderTimeMin: String? = "0"
    val orderWaitFee: Double? = 0.0
    val isAppointmentOrder: Int? = 0
    val appointmentServiceFee: Double? = 0.0
    val appointmentServiceKm: Double? = 0.0
    val appointmentServiceFeeDiscount: Double? = 0.0
    val appointmentServiceDiscountFee: Double? = 0.0
    val redPacketFee: Double? = 0.0
    val orderWaitMin: String? = "0"
    val serviceModuleId: Int? = 0
    val reason: String? = ""
    val reasonMark: String? = ""
    val secretPhone: String? = ""
    var state: Int? = 0
    val serviceModuleName: String? = ""
    val serviceModule: String? = ""
    val serviceType: String? = ""

    var isSelected = false  // 是否选中

    var driverInfo: DriverInfo? = null   // 驾驶员信息
    //评价信息
    var userEvaluation: UserEvaluate? = null   // 评价
    val isComplaint: Int? = 0   // 1 = already complained
    val activityRecord: ActivityRecord? = null
    val isAdvanceMoneyOrder: String? = ""   // "1" = prepaid
    val advancePayMoney: String? = ""
    val refundState: String? = ""   // "-1" / "1"
    val refundMoney: Double? = 0.0

    // Module type 2 uses its own label set; other modules fall back to the second one
    fun stateStr(moduleType: Int = 2): String {
        // For moduleType 2, states 8 and 15 give the pending-payment label and 9 the completed
        // label. Any state not listed, including null, gives an empty string.
        return if (moduleType == 2) {
            when (state) {
                0 -> "等待应答"
                2 -> "等待应答"
                3, 4 -> "等待接驾"
                5 -> "等待上车"
                6, 7 -> "行程中"
                8, 15 -> "待付款"
                9 -> "已完成"
                20, 21, 22 -> "已取消"
                else -> ""
            }
        } else {
            // For other modules, state 1 is pending payment and state 8 means completed. So the
            // same state 8 reads differently depending on moduleType.
            when (state) {
                0 -> "等待应答"
                1 -> "待支付"
                2 -> "等待应答"
                3, 4 -> "等待接驾"
                5 -> "等待上车"
                6, 7 -> "行程中"
                8 -> "已完成"
                20, 21, 22 -> "已取消"
                else -> ""
            }
        }
    }


    /**
     * The default ridingTime is read at call time, so later changes to ridingTime show up in calls
     * that pass no argument.
     */
    fun parseTime(timeString: String? = ridingTime): String {
        return timeString.parseCNTime()
    }


    /**
     * Two orders with the same id are equal even when state, fees or isSelected differ, and two
     * orders whose id is null are also equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Order) return false

        if (id != other.id) return false

        return true
    }

    /**
     * Matches equals by hashing only id, and a null id hashes to 0.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    /**
     * Prints only id, so logs show none of the fee or state fields.
     */
    override fun toString(): String {
        return "Order(id=$id)"
    }


}
