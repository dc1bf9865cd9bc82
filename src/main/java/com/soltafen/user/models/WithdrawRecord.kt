/*
 * Holds one withdrawal record. Only id is a constructor property, so equals, hashCode, copy and
 * toString use id alone.
 */
package com.soltafen.user.models

data class WithdrawRecord(
    val id: String? = ""                //id
) {
    val applyMoney: Double? = 0.0       //申请金额
    val balance: Double? = 0.0          //余额
    val auditMark: String? = ""         //审核备注
    val auditState: Int? = 0            //审核状态
    val auditTime: String? = ""         //审核时间
    val createTime: String? = ""        //提现时间
}
