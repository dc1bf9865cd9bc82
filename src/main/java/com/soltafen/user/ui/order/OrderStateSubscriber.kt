/*
 * Reacts to a fetched order by branching on its numeric state. For states 8 and 15 it fills the
 * OrderPayActivity screen with driver, trip and price details. Cancelled states 20 to 22, finished
 * state 9 and every other state leave this screen for another activity. All UI work goes through
 * the activity given to the constructor, with views looked up by id at each use, so the callback
 * must run while that activity's views exist and may be changed. A null response leaves everything
 * untouched.
 */
package com.soltafen.user.ui.order

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.show
import com.facebook.drawee.view.SimpleDraweeView
import com.soltafen.user.models.Order
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.CancelOrder3Activity
import com.soltafen.user.ui.CancelOrder4Activity
import com.soltafen.user.ui.EvaluateActivity
import com.soltafen.user.ui.OrderDetailActivity
import com.soltafen.user.ui.OrderFinishActivity
import com.soltafen.user.ui.OrderPayActivity
import com.velrero.user.R
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class OrderStateSubscriber(
    private val toastEnabled: Boolean,
    private val callback: BaseView,
    listener: BaseView,

    private val activity: OrderPayActivity

) : RespSubscriber<Order>(listener) {

    /**
     * Returns the flag given at construction, so each caller decides this per subscription.
     */
    override fun showToast(): Boolean {
        return toastEnabled
    }


    override fun onSuccess(resp: Order?, msg: String?) {

        val order: Order? = resp

        if (order != null) {

            // Only states 8 and 15 stay on this screen; every other branch starts a new activity.
            when (order?.state) {

                8, 15 -> {
                    // The order goes to the activity's bindOrder first, and only then are the
                    // views filled.
                    activity.bindOrder(order)
                    val headView = activity.findViewById<SimpleDraweeView>(R.id.headView)
                    headView.setImageURI(order?.driverInfo?.avatar)
                    val timeView = activity.findViewById<TextView>(R.id.text_order_time)
                    timeView.text = order?.createTime

                    val addressStartView = activity.findViewById<TextView>(R.id.text_order_start_address)
                    addressStartView.text = order?.depAddress
                    val addressEndView = activity.findViewById<TextView>(R.id.text_order_end_address)

                    addressEndView.text = order?.destAddress
                    // The remark row is hidden when the mark is null or empty, and shown with the
                    // text otherwise.
                    if (order?.mark.isNullOrEmpty()) {
                        activity.findViewById<TextView>(R.id.text_order_mark).hide()

                    } else {
                        activity.findViewById<TextView>(R.id.text_order_mark).show()
                        val markView = activity.findViewById<TextView>(R.id.text_order_mark)


                        markView.text = order?.mark
                    }

                    val carNum = activity.findViewById<TextView>(R.id.text_car_num)

                    carNum.text = order?.driverInfo?.vehicleNo

                    val tv_driver_name = activity.findViewById<TextView>(R.id.tv_driver_name)
                    tv_driver_name.text = order?.driverInfo?.driverName

                    val tv_driver_order_count = activity.findViewById<TextView>(R.id.tv_driver_order_count)
                    // A template with no null check, so a count of 12 shows as "12单", and a
                    // missing driverInfo shows as "null单".
                    tv_driver_order_count.text = "${order?.driverInfo?.orderCount}单"

                    val tv_driver_grade = activity.findViewById<TextView>(R.id.tv_driver_grade)
                    tv_driver_grade.text = order?.driverInfo?.starLevelDes
                    val carType = activity.findViewById<TextView>(R.id.text_car_type)
                    carType.text = order?.serviceModuleName
                    val flag = activity.findViewById<TextView>(R.id.tv_car_flag)
                    flag.text = order?.serviceName

                    val carBrand = activity.findViewById<TextView>(R.id.tv_driver_car)
                    // Colour, brand and model are joined with no separator, and any null part
                    // appears as the text null.
                    carBrand.text = "${order?.driverInfo?.vehicleColor}${order?.driverInfo?.brand}${order?.driverInfo?.model}"
                    // Both state 8 and state 15 reach this branch, so this test is the only place
                    // the two screens differ.
                    if (order?.state != 15) {

                        val totalPrice = activity.findViewById<TextView>(R.id.text_order_total_price)
                        totalPrice.text = "${order.payMoney.formatNumber()}"
                        val startFee = activity.findViewById<TextView>(R.id.text_order_start_fee)
                        startFee.text = "${order.startFee.formatNumber()}"
                        val distance = activity.findViewById<TextView>(R.id.text_order_distance)
                        distance.text = "${order.orderKm.formatNumber()}"

                        val mileFee = activity.findViewById<TextView>(R.id.tv_mile_fee)
                        mileFee.text = "${order.orderFee.formatNumber()}"
                        val orderTimeMins = activity.findViewById<TextView>(R.id.tv_time_fee1)
                        orderTimeMins.text = "${order?.orderTimeMin}"
                        val timeFee = activity.findViewById<TextView>(R.id.tv_time_fee)
                        timeFee.text = "${order.orderTimeFee.formatNumber()}"
                        val waitTime = activity.findViewById<TextView>(R.id.tv_waitTime)
                        // Wait time, wait fee and long-distance fee come from activity.orderOf()
                        // rather than from this response.
                        waitTime.text = "${activity.orderOf().orderWaitMin}"
                        val waitTimePrice = activity.findViewById<TextView>(R.id.tv_waitTime_price)
                        waitTimePrice.text = "${activity.orderOf().orderWaitFee.formatNumber()}"
                        val longFee = activity.findViewById<TextView>(R.id.tv_longFee)
                        longFee.text = "${activity.orderOf().orderLongFee.formatNumber()}"


                    } else {

                        // For a cancelled-with-fee order, the total shown is the cancellation
                        // money, and the same value fills the cancel-fee row.
                        val totalPrice = activity.findViewById<TextView>(R.id.text_order_total_price)
                        totalPrice.text = "${order.cancelMoney.formatNumber()}"
                        //cancel
                        val cancelView = activity.findViewById<TextView>(R.id.text_order_cancel_fee)
                        cancelView.text = "${order.cancelMoney.formatNumber()}"

                        activity.findViewById<LinearLayout>(R.id.ll_price_cancel).show()

                        //包含取消费， 其他费用不显示
                        activity.findViewById<LinearLayout>(R.id.ll_price_base).hide()
                        activity.findViewById<LinearLayout>(R.id.ll_price_distance).hide()
                        activity.findViewById<LinearLayout>(R.id.ll_price_time).hide()

                    }
                    //套餐折扣
                    if (order?.couponMoney != 0.0) {
                        activity.findViewById<LinearLayout>(R.id.ll_price_coupon).show()
                        val couponView = activity.findViewById<TextView>(R.id.tv_coupon_fee)
                        couponView.text = "-${order.couponMoney.formatNumber()}"

                    }
                    //套餐折扣end
                    ////活动费用
                    if ((order?.activityRecord?.realActivityMoney ?: 0.0) != 0.0) {
                        activity.findViewById<LinearLayout>(R.id.ll_activity).show()
                        val hdName = activity.findViewById<TextView>(R.id.tv_activity_name)
                        hdName.text = order.activityRecord?.activityType
                        val hdMon = activity.findViewById<TextView>(R.id.tv_activity_fee)
                        hdMon.text = "-${order.activityRecord?.realActivityMoney.formatNumber()}元"
                    }
                    ///end 活动费用
                    // 优惠金额
                    if (order?.discountMoney != 0.0) {
                        activity.findViewById<LinearLayout>(R.id.ll_price_discount).show()
                        val view = activity.findViewById<TextView>(R.id.tv_discount_fee)
                        view.text = "-${order.discountMoney.formatNumber()}"
                    }
                    //预付
                    if (order?.isAdvanceMoneyOrder == "1") {
                        activity.findViewById<LinearLayout>(R.id.ll_yf_view).show()
                        activity.findViewById<LinearLayout>(R.id.ll_refund_view).show()


                        val payFeeYfView = activity.findViewById<TextView>(R.id.tv_yf_price)
                        payFeeYfView.text = "${order?.advancePayMoney?.let { String.format(it) }}元"

                        // With refundState "-1", the confirm button is made invisible but keeps
                        // its layout space. The refund amount still shows in the refund row.
                        if (order?.refundState == "-1") {
                            activity.findViewById<TextView>(R.id.btn_confirm_pay).invisible()
                            val tv_refund_name = activity.findViewById<TextView>(R.id.tv_refund_name)
                            tv_refund_name.text = ""
                            val tv_refund_price = activity.findViewById<TextView>(R.id.tv_refund_price)
                            tv_refund_price.text = "${order?.refundMoney?.let { it.formatNumber() }}元"
                        } else if (order?.refundState == "1") {
                            // With refundState "1", the confirm button becomes visible and its
                            // text is set to the refund amount with the unit suffix.
                            activity.findViewById<TextView>(R.id.btn_confirm_pay).show()
                            activity.findViewById<TextView>(R.id.btn_confirm_pay).text = "" + order?.refundMoney?.let { it.formatNumber() } + "元"

                            val tv_refund_name = activity.findViewById<TextView>(R.id.tv_refund_name)
                            tv_refund_name.text = ""
                            val tv_refund_price = activity.findViewById<TextView>(R.id.tv_refund_price)
                            tv_refund_price.text = "${order?.refundMoney?.let { it.formatNumber() }}元"
                        }else{
                            // Any other refundState, null included, hides the button the same way
                            // as "-1".
                            activity.findViewById<TextView>(R.id.btn_confirm_pay).invisible()
                            val tv_refund_name = activity.findViewById<TextView>(R.id.tv_refund_name)
                            tv_refund_name.text = ""
                            val tv_refund_price = activity.findViewById<TextView>(R.id.tv_refund_price)
                            tv_refund_price.text = "${order?.refundMoney?.let { it.formatNumber() }}元"
                        }
                    } else {
                        // Without a prepayment, both the prepay and refund rows are hidden, and
                        // the confirm button is shown with whatever text it already had.
                        activity.findViewById<LinearLayout>(R.id.ll_yf_view).hide()
                        activity.findViewById<LinearLayout>(R.id.ll_refund_view).hide()
                        activity.findViewById<TextView>(R.id.btn_confirm_pay).show()
                    }
                }

                20, 21, 22 -> {
                    // The next screen depends on whether the driver's phone is present. A null or
                    // empty phone opens CancelOrder4Activity, and otherwise CancelOrder3Activity
                    // opens. Both get the order and type 1.
                    if (order?.driverInfo?.phone.isNullOrEmpty()) {
                        activity.startActivity<CancelOrder4Activity>("data_order" to order, "type" to 1)
                    } else {
                        activity.startActivity<CancelOrder3Activity>("data_order" to order, "type" to 1)
                    }
                    // The pay screen is closed, so back navigation skips it.
                    activity.finish()

                }

                9 -> {

                    // A non-zero isEvaluate counts as already evaluated and moves straight to the
                    // finish screen, closing this one.
                    if (order.isEvaluate != 0) {
                        activity.startActivity<OrderFinishActivity>("data_order" to order)
                        activity.finish()

                    } else {
                        // The activity is not finished here, so it stays alive to receive the
                        // evaluation result under request code 3.
                        activity.startActivityForResult<EvaluateActivity>(3, "data_order" to order)
                    }
                }

                else -> {

                    // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to
                    // OrderDetailActivity. Whatever it sets as a result goes back to the caller of
                    // this screen, which then finishes.
                    activity.startActivity(activity.intentFor<OrderDetailActivity>("data" to order).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                    activity.finish()
                }
            }
        }

    }

    /**
     * Adds nothing beyond the base handling.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)

    }
}
