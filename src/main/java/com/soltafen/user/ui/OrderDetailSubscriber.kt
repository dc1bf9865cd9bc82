/*
 * Decides what the order screen does with a fetched order, based on its state. State 8 or 15 fills
 * OrderPayActivity's own views with order, driver and fee details. State 9 opens the evaluation
 * screen or the finished screen. States 20 to 22 open one of two cancel screens, and any other
 * state opens OrderDetailActivity. The activity finishes after each launch except the one waiting
 * for an evaluation result; the in-place fill leaves it open.
 */
package com.soltafen.user.ui

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.soltafen.user.models.Order
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class OrderDetailSubscriber(val showToast: Boolean, val view: BaseView, baseView: BaseView,
                            val activity: OrderPayActivity): RespSubscriber<Order>(baseView) {
    override fun onSuccess(resp: Order?, msg: String?) {
        // A null order ends the callback with no change to the screen.
        val order = resp ?: return


        when(order.state){
            8, 15 -> {
                // 显示订单信息和费用明细
                activity.bindOrder(order)
                // Every driver field uses a safe call, so a missing driverInfo passes null to the
                // image and text setters.
                activity.findViewById<SimpleDraweeView>(R.id.headView).setImageURI(order.driverInfo?.avatar)
                activity.findViewById<TextView>(R.id.text_order_time).text = order.createTime
                activity.findViewById<TextView>(R.id.text_order_start_address).text = order.depAddress
                activity.findViewById<TextView>(R.id.text_order_end_address).text = order.destAddress
                if(order.mark.isNullOrEmpty()){
                    activity.findViewById<TextView>(R.id.text_order_mark).hide()
                } else {
                    activity.findViewById<TextView>(R.id.text_order_mark).show()
                    activity.findViewById<TextView>(R.id.text_order_mark).text = order.mark
                }
                activity.findViewById<TextView>(R.id.text_car_num).text = order.driverInfo?.vehicleNo
                activity.findViewById<TextView>(R.id.tv_driver_name).text = order.driverInfo?.driverName
                activity.findViewById<TextView>(R.id.tv_driver_order_count).text = "${order.driverInfo?.orderCount}单"
                // %.1f rounds to one decimal place, so an average of 4.75 shows as 4.8.
                activity.findViewById<TextView>(R.id.tv_driver_grade).text = String.format("%.1f", order.driverInfo?.avgServiceScore)
                activity.findViewById<TextView>(R.id.text_car_type).text = order.serviceModuleName
                activity.findViewById<TextView>(R.id.tv_car_flag).text = order.serviceName
                // Colour, brand and model are joined with no separator between them.
                activity.findViewById<TextView>(R.id.tv_driver_car).text = "${order.driverInfo?.vehicleColor}" +
                        "${order.driverInfo?.brand}${order.driverInfo?.model}"

                // State 8 shows the full fare breakdown. State 15 shows only the cancellation
                // charge, putting it both in the total and in the cancel row, and hides the base,
                // distance and time rows.
                if(order.state != 15 ){
                    activity.findViewById<TextView>(R.id.text_order_total_price).text = "${order.payMoney.formatNumber()}"
                    activity.findViewById<TextView>(R.id.text_order_start_fee).text = "${order.startFee.formatNumber()}"
                    activity.findViewById<TextView>(R.id.text_order_distance).text = "${order.orderKm.formatNumber()}"
                    activity.findViewById<TextView>(R.id.tv_mile_fee).text = "${order.orderFee.formatNumber()}"

                    // Minute counts are written as they are, while money and distance values go
                    // through formatNumber.
                    activity.findViewById<TextView>(R.id.tv_time_fee1).text = "${order.orderTimeMin}"
                    activity.findViewById<TextView>(R.id.tv_time_fee).text = "${order.orderTimeFee.formatNumber()}"
                    activity.findViewById<TextView>(R.id.tv_waitTime).text = "${activity.orderOf().orderWaitMin}"
                    activity.findViewById<TextView>(R.id.tv_waitTime_price).text = "${activity.orderOf().orderWaitFee.formatNumber()}"
                    activity.findViewById<TextView>(R.id.tv_longFee).text = "${activity.orderOf().orderLongFee.formatNumber()}"
                } else {
                    activity.findViewById<TextView>(R.id.text_order_total_price).text = "${order.cancelMoney.formatNumber()}"
                    activity.findViewById<TextView>(R.id.text_order_cancel_fee).text = "${order.cancelMoney.formatNumber()}"

                    activity.findViewById<LinearLayout>(R.id.ll_price_cancel).show()
                    activity.findViewById<LinearLayout>(R.id.ll_price_base).hide()
                    activity.findViewById<LinearLayout>(R.id.ll_price_distance).hide()
                    activity.findViewById<LinearLayout>(R.id.ll_price_time).hide()

                }

                // The coupon and discount rows are only ever shown here, never hidden. A zero
                // amount leaves the row as the layout already has it.
                if(order.couponMoney != 0.0){
                    activity.findViewById<LinearLayout>(R.id.ll_price_coupon).show()
                    activity.findViewById<TextView>(R.id.tv_coupon_fee).text = "${order.couponMoney.formatNumber()}"
                }
                if(order.discountMoney != 0.0){
                    activity.findViewById<LinearLayout>(R.id.ll_price_discount).show()
                    activity.findViewById<TextView>(R.id.tv_discount_fee).text = "${order.discountMoney.formatNumber()}"
                }
            }

            9 -> {
                // With no evaluation, EvaluateActivity is started for a result with request code
                // 3, and this activity stays open to receive it. Otherwise OrderFinishActivity
                // replaces this screen.
                if(order.userEvaluation == null){
                    // 未评价
                    activity.startActivityForResult<EvaluateActivity>(3, "data_order" to order)
                } else {
                    activity.startActivity<OrderFinishActivity>("data_order" to order)
                    activity.finish()
                }

            }

            20, 21, 22 -> {
                // 根据是否有司机电话进入不同的取消页面
                if(order.driverInfo?.phone.isNullOrEmpty()){
                    // Both cancel screens receive the order under data_order and type 1, and this
                    // activity finishes after either launch.
                    activity.startActivity<CancelOrder4Activity>("data_order" to order,"type" to 1)
                } else {
                    activity.startActivity<CancelOrder3Activity>("data_order" to order,"type" to 1)
                }

                activity.finish()
            }

            else -> {
                // 其他进入订单详情页
                activity.startActivity(activity.intentFor<OrderDetailActivity>("data" to order).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                // The launch above carries FLAG_ACTIVITY_FORWARD_RESULT, so finishing here lets
                // OrderDetailActivity answer whoever started this activity for a result.
                activity.finish()

            }
        }
    }

    override fun showToast() = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
