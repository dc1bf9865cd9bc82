/*
 * Keeps one order on screen and swaps its panel as the state changes. onCreate takes the order,
 * registers for trip pushes and draws the first panel. A push or a finished cancellation for this
 * order calls loadOrder. refreshOrder only replaces the field, so the screen changes only when
 * showOrder runs again. Each change of state also sets RESULT_OK for the screen that opened this
 * one. The listener added in onCreate is removed in onDestroy.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.common.listener.TripListener
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.jetbrains.anko.support.v4.withArguments

/**
 * One order from the moment it is called until it is paid or cancelled ("data": Order). The panel
 * follows the order state: the map with the driver while the trip runs (0-7), the fare / rating
 * panel (8, 9, and 15 = cancel fee due), the cancellation panel (20-22). Socket pushes for this
 * order reload it.
 */
class OrderDetailActivity : TitleActivity(), TripListener {
    companion object {
        /**
         * Shared with CancelConfirmListener, which opens the reason form under this code.
         */
        const val REQUEST_CANCEL = 0x000c
    }

    /**
     * A placeholder until onCreate puts the order from the intent in place. The panels and the
     * listeners read this field.
     */
    var order: Order = Order()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // The "data" extra must hold an Order; this cast does not allow a missing one.
        order = intent.getSerializableExtra("data") as Order
        (application as? CApplication)?.addTripListener(this)
        showOrder()
    }

    fun refreshOrder(order: Order) {
        this.order = order
    }

    /** Puts the panel for the current state in place (a new one each time, as the panels read "data" once). */
    fun showOrder() {
        setTitle(order.stateStr())
        // Example: state 15 gives the fare panel under the order header, state 21 the cancellation
        // panel, and state 3 or a null state the map with the header hidden.
        val fragment: BaseFragment = when (order.state) {
            8, 9, 15 -> TripFinishedFragment()
            20, 21, 22 -> TripCanceledFragment()
            else -> HeatMapFragment()
        }
        if (fragment is HeatMapFragment) ll_order_info.gone() else showOrderInfo(order)
        fragment.withArguments("data" to order)
        // commitAllowingStateLoss lets a push that arrives after the state was saved still change
        // the panel, where commit would throw.
        supportFragmentManager.beginTransaction().replace(R.id.fl_order, fragment, "order").commitAllowingStateLoss()
    }

    /** Asks for the cancel fee first; CancelOrderSubscriber shows it and leads on to the reason form. */
    fun cancelOrder() {
        showDialog()
        // The fee comes from the server for this order id, and the subscriber gets this activity
        // to show it.
        ApiEndpoints.apiService.post("order/userOrder/imputedCancelMoney", mapOf("orderId" to order.orderId).toRequestBody())
            .applySchedulers()
            .subscribe(CancelOrderSubscriber(true, this, this, this, ""))
    }

    /** A payment on the fare panel moved the order on; the list behind reloads on return. */
    fun refreshState(state: Int?) {
        // Only the field changes; the panel on screen stays as it is until showOrder runs.
        order.state = state
        setResult(Activity.RESULT_OK)
    }

    fun loadOrder() {
        ApiEndpoints.apiService.post("order/userOrder/getOrderInfo", mapOf("orderId" to order.orderId).toRequestBody())
            .applySchedulers()
            .subscribe(LoadOrderSubscriber(false, this, this, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Leaving the reason form any other way leaves the order as it was.
        if (requestCode == REQUEST_CANCEL && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            loadOrder()
        }
    }

    private fun onPush(orderId: String) {
        // Pushes for other orders are ignored.
        if (orderId == order.orderId) {
            setResult(Activity.RESULT_OK)
            loadOrder()
        }
    }

    override fun onDriverResponse(orderId: String) = onPush(orderId)

    override fun onGoStartAddress(orderId: String) = onPush(orderId)

    override fun onArriveStartAddress(orderId: String) = onPush(orderId)

    override fun passengerInCar(orderId: String) = onPush(orderId)

    override fun startTrip(orderId: String) = onPush(orderId)

    override fun finishTrip(orderId: String) = onPush(orderId)

    /**
     * The cancel code is not used; a cancellation reloads the order like any other push.
     */
    override fun orderCanceled(orderId: String, code: Int) = onPush(orderId)

    override fun onDestroy() {
        (application as? CApplication)?.removeTripListener(this)
        super.onDestroy()
    }
}

/** Fills the order header of activity_order_detail (time, addresses, mark, driver) and shows it. */
internal fun Activity.showOrderInfo(order: Order) {
    // Uses the synthetic views of activity_order_detail, so it works only in an activity whose
    // content is that layout, as in both callers.
    ll_order_info.visible()
    tv_detail_time.text = order.createTime
    tv_detail_start.text = order.depAddress
    tv_detail_end.text = order.destAddress
    tv_detail_mark.text = order.mark
    // An empty or null mark hides its line, so no empty row is left.
    if (order.mark.isNullOrEmpty()) tv_detail_mark.gone() else tv_detail_mark.visible()
    val driver = order.driverInfo
    if (driver == null) {
        tv_detail_driver.gone()
    } else {
        tv_detail_driver.visible()
        // Example: name, then color·brand and model written together, then the plate, with single
        // spaces between the parts.
        tv_detail_driver.text = "${driver.driverName} ${driver.vehicleColor}·${driver.brand}${driver.model} ${driver.vehicleNo}"
    }
}
