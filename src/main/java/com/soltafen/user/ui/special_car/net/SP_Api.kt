/*
 * Holds relative request paths as compile-time constants. Most belong to the special-car order
 * flow under "sp/userOrder/": cost estimate, confirm call, cancel, balance payment, wait time and
 * fee, free-cancel time and system settings. The evaluation and complaint paths sit under a
 * separate prefix.
 */
package com.soltafen.user.ui.special_car.net

object SP_Api {

    /**
     * 获取预估费用
     */
    const val CALL_COST_LIST = "sp/userOrder/callCostList"

    /**
     * 取消订单
     */
    const val CANCEL_ORDER = "sp/userOrder/cancelOrder"

    /**
     * 确认叫车
     */
    const val CONFIRM_CALL = "sp/userOrder/comfirmCall"

    /**
     * 支付尾款
     */
    const val PAY_ORDER_BALANCE = "sp/userOrder/payOrderBalance"

    /**
     * 获取等待时长
     */
    const val GET_WAIT_TIME = "sp/userOrder/getWaitTime"

    /**
     * 获取等待费
     */
    const val GET_WAIT_FEE = "sp/userOrder/getWaitFee"

    /**
     * 发表评论
     */
    const val EVALUATION = "evaluationComplaint/evaluation"

    /**
     * 投诉
     */
    const val COMPLAINT = "evaluationComplaint/complaint"

    /**
     * 获取免费取消时间
     */
    const val GET_FREE_CANCEL_TIME = "sp/userOrder/getFreeCancelTime"

    /**
     * 获取系统设置
     */
    const val GET_SYSTEM_SET = "sp/userOrder/getSystemSet"
}
