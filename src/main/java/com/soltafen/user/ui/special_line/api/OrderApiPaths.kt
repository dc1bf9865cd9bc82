/*
 * Groups the compile-time constant path strings for the special-line order requests, so callers
 * can reference one name instead of repeating the literal.
 */
package com.soltafen.user.ui.special_line.api

/**
 * Relative paths of the special-line order endpoints.
 */
object OrderApiPaths {
    const val HOT_DEST_ADDRESS = "sb/userOrder/hotDestAddress"
    const val GET_ORDER_SERVICE_LINE_ID = "sb/userOrder/getOrderServiceLineId"
    const val GET_DEST_CITY_POINT_LIST = "sb/userOrder/getDestCityPointList"
    const val GET_DEP_CITY_POINT_LIST = "sb/userOrder/getDepCityPointList"
    const val GET_PICK_UP_AREA = "sb/userOrder/getPickUpArea"
    const val GET_PICK_UP_DEST_AREA = "sb/userOrder/getPickUpDestArea"
    const val PAY_ORDER_BALANCE = "sb/userOrder/payOrderBalance"
    /**
     * This is the only path outside the sb/userOrder/ prefix that every other constant here
     * shares.
     */
    const val ORDER_LIST = "order/querList"
    const val GET_WAIT_TIME = "sb/userOrder/getWaitTime"
    const val GET_FREE_CANCEL_TIME = "sb/userOrder/getFreeCancelTime"
    const val CALL_COST_LIST = "sb/userOrder/callCostList"
    const val CONFIRM_CALL = "sb/userOrder/comfirmCall"
    const val GET_DEST_CITY_LIST = "sb/userOrder/getDestCityList"
}
