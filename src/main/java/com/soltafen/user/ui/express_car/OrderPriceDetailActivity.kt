/*
 * Shows the fare breakdown of an order that arrives in the launching intent. onCreate reads the
 * order through the lazy property on first use. It writes the total with a smaller, recolored
 * currency unit and sends each fee amount through setFeeText. The distance and minute labels are
 * filled in as plain text.
 */
package com.soltafen.user.ui.express_car

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpannableBuilder
import cn.kt.baselib.utils.formatNumber
import com.soltafen.user.models.Order
import com.velrero.user.R

//收费明细
class OrderPriceDetailActivity: TitleActivity() {

    /**
     * Resolved on first use in onCreate. The activity must be started with a Serializable Order
     * under the key data, or the cast throws.
     */
    private val order by lazy {

        intent.getSerializableExtra("data") as Order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_price_detail)
        setTitle("收费明细")

        val moneyText = "${order.money.formatNumber()}元"
        findViewById<TextView>(R.id.tv_order_money).run {
            // Only the last character, the 元 unit, gets size 14 and the night selector color. For
            // a text of length 6 such as 12.50元, the range is 5 to 6.
            val style = SpannableBuilder(moneyText).size(moneyText.length - 1, moneyText.length, 14)
                .color(this@OrderPriceDetailActivity, moneyText.length -1, moneyText.length, com.velrero.user.R.color.routing_preference_text_selector_night)
                .build()
            text = style
        }

        findViewById<TextView>(R.id.tv_start_fee).run {
            setFeeText(this, "${order.startFee.formatNumber()}元")
        }

        findViewById<TextView>(R.id.tv_mile_fee1).run {
            text = "里程费（${order.orderKm.formatNumber()}公里）"
        }
        findViewById<TextView>(R.id.tv_mile_fee).run {
            setFeeText(this, "${order.orderFee.formatNumber()}元")
        }
        findViewById<TextView>(R.id.tv_time_fee1).run {
            text = "时长费（${order.orderTimeMin}分钟）"
        }
        findViewById<TextView>(R.id.tv_time_fee).run {
            setFeeText(this, "${order.orderTimeFee.formatNumber()}元")
        }
        findViewById<TextView>(R.id.tv_wait_fee1).run {
            text = "等待费（${order.orderWaitMin}分钟）"
        }

        findViewById<TextView>(R.id.tv_wait_fee).run {
            setFeeText(this, "${order.orderWaitFee.formatNumber()}元")
        }
        findViewById<TextView>(R.id.tv_long_mile_fee1).run {
            text = "远途费（${order.orderLongKm.formatNumber()}公里）"
        }

        findViewById<TextView>(R.id.tv_long_mile_fee).run {
            setFeeText(this, "${order.orderLongFee.formatNumber()}元")
        }

        findViewById<TextView>(R.id.tv_night_mile_fee).run {
            setFeeText(this, "${order.orderNightKmFee.formatNumber()}元")
        }
        findViewById<TextView>(R.id.tv_night_fee).run {
            setFeeText(this, "${order.orderNightTimeFee.formatNumber()}元")
        }
        findViewById<TextView>(R.id.tv_coupon_fee).run {
            setFeeText(this, "${order.couponMoney.formatNumber()}元")
        }
    }


    /**
     * Styles the amount in deep red at size 16. The trailing unit character keeps the view's own
     * style because the range stops at text.length - 1, so for 8元 only the 8 is styled.
     */
    private fun setFeeText(view: TextView, text: String) {
        view.run {

            val style = SpannableBuilder(text).color(this@OrderPriceDetailActivity, 0, text.length - 1, R.color.deep_red)
                .size(0, text.length - 1, 16)
                .build()

            this.text = style
        }
    }
}
