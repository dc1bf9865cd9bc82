/*
 * Holds the relative request paths for taxi order actions and for rating and complaints, as
 * compile-time string constants.
 */
package com.soltafen.user.ui.taxi.api

/**
 * 打车订单相关接口
 */
object TaxiOrderApi {
    const val CALL_COST_LIST = "tc/userOrder/callCostList" // 叫车费用列表
    const val CANCEL_ORDER = "tc/userOrder/cancelOrder" // 取消订单
    const val CONFIRM_CALL = "tc/userOrder/comfirmCall"  // 确认叫车(路径中拼写为 comfirmCall)
    const val PAY_ORDER_BALANCE = "tc/userOrder/payOrderBalance"  // 支付余款
    const val GET_WAIT_TIME = "tc/userOrder/getWaitTime"  // 获取等待时间
    const val GET_WAIT_FEE = "tc/userOrder/getWaitFee" // 获取等待费用
    /**
     * The rating and complaint paths sit under evaluationComplaint, not tc/userOrder.
     */
    const val EVALUATION = "evaluationComplaint/evaluation"//评价
    const val COMPLAINT = "evaluationComplaint/complaint" // 投诉
    const val GET_FREE_CANCEL_TIME = "tc/userOrder/getFreeCancelTime" // 获取免费取消时间
    const val GET_SYSTEM_SET = "tc/userOrder/getSystemSet" // 获取系统设置
}
