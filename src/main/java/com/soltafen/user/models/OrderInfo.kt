/*
 * Serializable order summary whose equality depends only on id.
 */
package com.soltafen.user.models

import java.io.Serializable

data class OrderInfo(val id: String? = ""):Serializable {

    val orderId: String? = ""
    val orderNo: String? = ""
    /**
     * Money kept as a String here, unlike ActivityRecord.
     */
    val payMoney: String? = ""
    val isAddEmergencyContact: String? = "" //是否添加紧急联系人
    val infoOrderNo: String? = ""


}
