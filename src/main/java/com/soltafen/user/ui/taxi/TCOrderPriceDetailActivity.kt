/*
 * Shows the fee breakdown of one Order passed in the launching intent. Each amount goes through
 * formatNumber into its text view, and the order's flags decide whether the distance and discount
 * rows are shown.
 */
package com.soltafen.user.ui.taxi

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpannableBuilder
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.soltafen.user.models.Order
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_tc_order_price_detail.*

class TCOrderPriceDetailActivity : TitleActivity() {
  // Read on first use in onCreate, so a missing "data" extra makes the cast fail and the screen
  // crash.
  private val order: Order by lazy { intent.getSerializableExtra("data") as Order }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_tc_order_price_detail)
    title = "收费明细"
    val text = order.payMoney.formatNumber() + "元"
    // The unit is the last character. For "25.5元" (length 5), size 14 covers index 4 to 5 and the
    // style covers 0 to 4.
    tv_order_money.text = SpannableBuilder(text).size(text.length - 1, text.length, 14).style(0, text.length - 1).build()

    tv_start_fee.text = order.orderFee.formatNumber()

    tv_booking_fee.text = order.appointmentServiceFee.formatNumber()

    // Only a value of exactly 1 shows the distance row; any other value hides it.
    if (order.isAppointmentOrder == 1) {
      tv_booking_distance.text = order.appointmentServiceKm.formatNumber()
      llDistance.visible()
    } else {
      llDistance.gone()
    }

    // no real discount: hide the discount rows
    if ((order.appointmentServiceFeeDiscount ?: 0.0) >= 10) {
      tv_booking_fee1.text = "服务费"
      llDiscountFee.gone()
      llFeeDiscount.gone()
    } else {
      tv_booking_fee1.text = "服务费原价"
      llDiscountFee.visible()
      llFeeDiscount.visible()
    }
    tv_service_fee_discount.text = order.appointmentServiceFeeDiscount.formatNumber()

    tv_service_discount_fee.text = order.appointmentServiceDiscountFee.formatNumber()

    tv_red_package_fee.text = order.redPacketFee.formatNumber()
    tv_coupon_fee.text = order.couponMoney.formatNumber()
  }
}
