/*
 * Holds a ride order request as mutable fields and flattens it through toMap into a string-keyed
 * map of Serializable values for sending. Numeric fields become their string form, and the
 * departure city id is written under both depCityId and cityId. The riding time depends on
 * isBooking, and optional keys are added only when their field is set. Callers fill the fields
 * first, then call toMap; each call recomputes payMoney and reads the clock again.
 */
package com.soltafen.user.models

import cn.kt.baselib.utils.DateUtils
import java.io.Serializable

open class CallOrderBody(userId: String? = "") : Serializable {
    var depAddress: String = ""
    var depLat: Double = 0.0
    var depLon: Double = 0.0
    var depCityId: String = ""
    var destAddress: String = ""
    var destLat: Double = 0.0
    var destLon: Double = 0.0
    var destCityId: String = ""
    var mark: String = ""
    var moduleIds = ArrayList<String>()
    var userId: String? = userId
    var cityCode: String = ""
    var nowCode: String = ""
    var couponId: String = ""
    var isBooking: Int = 0
    var ridingTime: String = ""
    var ridingTimeShow: String = ""
    var bookingTimeSetting: Int = 0             //预约时间段
    var money: Double = 0.0                     //打车费用
    var couponMoney: Double = 0.0               //优惠券金额
    var redPackage: Int = 0                     //红包
    var linkman: String = ""                    //联系人
    var linkphone: String = ""                  //联系人电话
    var appointmentServiceFee: Double = 0.0     //预约费用
    var driverId: String = ""                   //司机ID
    var createType:String="1"

    var isDestPoint = ""
    var isDepPoint = ""
    var serviceLineId = ""                      //专线ID
    var ridingNum = 1                           //乘车人数

    open fun toMap(): Map<String, Serializable> {
        val map = mutableMapOf<String, Serializable>()
        map["depAddress"] = depAddress
        map["depLat"] = "$depLat"
        map["depLon"] = "$depLon"
        map["depCityId"] = depCityId
        map["cityId"] = depCityId
        map["destAddress"] = destAddress
        map["destLat"] = "$destLat"
        map["destLon"] = "$destLon"
        map["destCityId"] = destCityId
        map["mark"] = mark
        map["moduleIds"] = moduleIds
        map["isAppointmentOrder"] = "$isBooking"
        map["redPacketFee"] = "$redPackage"
        // userId is interpolated into a string, so a null userId goes out as the text "null".
        map["userId"] = "$userId"
        map["money"] = "$money"
        map["createType"] = createType
        map["cityCode"] = cityCode
        // Only isBooking equal to 1 sends the caller's ridingTime; any other value sends the
        // current time, formatted down to the minute.
        if (isBooking == 1) {
            map["ridingTime"] = ridingTime
        } else {    //立即上车
            map["ridingTime"] = DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")
        }

        // payMoney starts from money and subtracts couponMoney only when couponId is non-empty,
        // e.g. money 30.0 with couponMoney 5.0 gives "25.0".
        var payFee = money      //实际付款金额
        //优惠券
        if (couponId.isNotEmpty()) {
            map["couponId"] = couponId
            payFee -= couponMoney
        }
        if (linkman.isNotEmpty()) {
            map["linkman"] = linkman
        }
        if (linkphone.isNotEmpty()) {
            map["linkphone"] = linkphone
        }

        // The appointment fee key is sent only for a positive fee, so zero leaves it out.
        if (appointmentServiceFee > 0) {
            map["appointmentServiceFee"] = "$appointmentServiceFee"
        }
        if (driverId.isNotEmpty()) {
            map["driverId"] = driverId
        }

        map["payMoney"] = "$payFee"
        map["ridingNum"] = "$ridingNum"
        // isDepPoint and isDestPoint are sent only together with a non-empty serviceLineId.
        if (serviceLineId.isNotEmpty()) {
            map["serviceLineId"] = serviceLineId
            map["isDepPoint"] = isDepPoint
            map["isDestPoint"] = isDestPoint
        }
        return map
    }


    fun castOrder(orderId: String) {
        Order(orderId).apply {
            this.orderId = orderId
        }
    }


}
