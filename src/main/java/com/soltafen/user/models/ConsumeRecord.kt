package com.soltafen.user.models

/**
 * Des : 消费记录
 */

data class ConsumeRecord(val id: String? = "") {
    /**
     * Declared outside the constructor, so data-class equals, hashCode and copy use only id.
     */
    val isIncome: Int? = 0 // 义务 1为加0为减
    val money: Double? = 0.00
    val type: Int? = 0    //5扫码充值 4 支付宝/微信充值 3发放优惠券 2线下支付（后台点击协助支付的流水） 1 线上支付 6.提现
    val moduleId:Int?=0//充值时传类型1：代驾；2：陪驾;3：送车;4：代驾/陪驾，返现
    var driverId:Int=0//只提现用这个字段
    var orderId:String?=""//订单号
    var createTime:String?=""//创建时间
    var updateTime:String?=""
    var remark:String?=""
}
