/*
 * Displays the fare breakdown of an Order received through the intent extra "data". Each amount is
 * formatNumber output plus a 元 suffix; the total styles only that suffix, while setMoneyUI styles
 * every character before it in deep red at size 16.
 */
package com.soltafen.user.ui.special_car

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpannableBuilder
import cn.kt.baselib.utils.formatNumber
import com.soltafen.user.models.Order
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_order_price_detail.*

class SPOrderPriceDetailActivity : TitleActivity() {
    // Resolved on first access in onCreate; a missing extra or one that is not an Order makes the
    // cast throw.
    private val order by lazy {
        intent.getSerializableExtra("data") as Order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_price_detail)
        setTitle("收费明细")
        var orderMoney = "${order.money.formatNumber()}元"
        // Only the final character, the unit, is resized to 14 and recoloured: for "12.50元"
        // (length 6) the range 5 to 6 covers just 元.
        tv_order_money.text = SpannableBuilder(orderMoney)
            .size(orderMoney.length - 1, orderMoney.length, 14)
            .color(this, orderMoney.length - 1, orderMoney.length, com.velrero.user.R.color.routing_preference_text_selector_night)
            .build()

        setMoneyUI(tv_start_fee, "${order.startFee.formatNumber()}元")
        tv_mile_fee1.text = "里程费（${order.orderKm.formatNumber()}公里）"
        setMoneyUI(tv_mile_fee, "${order.orderFee.formatNumber()}元")
        tv_time_fee1.text = "时长费（${order.orderTimeMin}分钟）"
        setMoneyUI(tv_time_fee, "${order.orderTimeFee.formatNumber()}元")
        tv_wait_fee1.text = "等待费（${order.orderWaitMin}分钟）"
        setMoneyUI(tv_wait_fee, "${order.orderWaitFee.formatNumber()}元")
        tv_long_mile_fee1.text = "远途费（${order.orderLongKm.formatNumber()}公里）"
        setMoneyUI(tv_long_mile_fee, "${order.orderLongFee.formatNumber()}元")
        setMoneyUI(tv_night_mile_fee, "${order.orderNightKmFee.formatNumber()}元")
        setMoneyUI(tv_night_fee, "${order.orderNightTimeFee.formatNumber()}元")
        setMoneyUI(tv_coupon_fee, "${order.couponMoney.formatNumber()}元")
    }

    // The range 0 to length - 1 leaves out the last character, so text must end in exactly one
    // unit character, as every caller's text does.
    private fun setMoneyUI(view: TextView, text: String) {
        view.text = SpannableBuilder(text)
            .color(this, 0, text.length - 1, R.color.deep_red)
            .size(0, text.length - 1, 16)
            .build()
    }
}
