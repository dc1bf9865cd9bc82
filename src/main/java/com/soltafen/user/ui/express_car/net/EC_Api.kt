package com.soltafen.user.ui.express_car.net

/**
 * 快车订单相关接口路径
 */
object EC_Api {
    // 支付
    const val PAY_ORDER_BALANCE = "ec/userOrder/payOrderBalance"  // 订单支付（余额支付）
    
    // 等待费
    const val GET_WAIT_TIME = "ec/userOrder/getWaitTime"  // 获取已等待时间
    const val GET_WAIT_FEE = "ec/userOrder/getWaitFee"  // 获取等待费用
    
    // 评价和投诉
    const val EVALUATION = "evaluationComplaint/evaluation"  // 评价
    /**
     * Unlike the paths above, these two carry no ec/userOrder prefix.
     */
    const val COMPLAINT = "evaluationComplaint/complaint"  // 投诉
}
