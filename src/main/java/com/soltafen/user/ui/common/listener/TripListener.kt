package com.soltafen.user.ui.common.listener

/**
 * Order state pushes from the socket (message code "12"), dispatched by CApplication.
 */
interface TripListener {
    /** State 3: a driver took the order. */
    fun onDriverResponse(orderId: String)

    /** State 4: the driver set off to the pickup point. */
    fun onGoStartAddress(orderId: String)

    /** State 5: the driver is at the pickup point. */
    fun onArriveStartAddress(orderId: String)

    /** State 6: the passenger is in the car. */
    fun passengerInCar(orderId: String)

    /** State 7: the trip started. */
    fun startTrip(orderId: String)

    /** State 8: the trip ended. */
    fun finishTrip(orderId: String)

    /** States 15/20/21/22; code 120 or 220 means the system cancelled it for want of a driver. */
    fun orderCanceled(orderId: String, code: Int)
}
