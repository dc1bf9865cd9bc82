/*
 * Shows the summary of a finished ride for one Order passed in the launching Intent. onCreate sets
 * up the layout and click handlers, then updateComplainVisibility and bindOrderDetails fill the
 * views once from the same cached order, and nothing here rebinds them later. The call, complaint
 * and pricing-rule buttons hand off to the dialer helper or to other activities, and both back
 * paths go through onBackPressed, which reports RESULT_OK to the caller.
 */
package com.soltafen.user.ui.order

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.visible

import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.ui.ComplaintActivity
import com.velrero.user.R

import kotlinx.android.synthetic.main.activity_order_finish.*

import org.jetbrains.anko.internals.AnkoInternals

class OrderFinishActivity : BaseActivity() {

    /**
     * Read once on first use from the "data_order" extra; a missing extra makes the non-null cast
     * throw, so the activity must be started with a serialized Order.
     */
    private val orderLazy by lazy { intent.getSerializableExtra("data_order") as Order }

    private fun getOrder() = orderLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_finish)
        titleBar.hide()
        img_back.setOnClickListener {
            // Routed through onBackPressed so the back image also sets RESULT_OK before finishing.
            onBackPressed()
        }
        iv_call.setOnClickListener {
            // Prefer the secret number, then the contact number, then the driver's phone
            callPhone(
                    if (!getOrder().secretPhone.isNullOrEmpty()) {
                        getOrder().secretPhone ?: ""
                    } else if (!getOrder().linkphone.isNullOrEmpty()) {
                        getOrder().linkphone ?: ""
                    } else {
                        // Falls back to an empty string when driverInfo or its phone is null, so
                        // callPhone always receives a String.
                        getOrder().driverInfo?.phone ?: ""
                    }
            )
        }
        text_complain.setOnClickListener {
            // Passes the driver id and order id as the "driverId" and "id" extras of
            // ComplaintActivity.
            AnkoInternals.internalStartActivity(this, ComplaintActivity::class.java, arrayOf("driverId" to getOrder().driverId, "id" to getOrder().orderId))
        }
        tv_car_rules_f.setOnClickListener {
            AnkoInternals.internalStartActivity(this, WebViewActivity::class.java, arrayOf("url" to ApiEndpoints.GET_CAR_RULS, "title" to "计价规则"))
        }
        updateComplainVisibility()
        bindOrderDetails()

    }

    private fun updateComplainVisibility() {
        // Only the value 1 hides the complaint link; any other value, including 0, shows it.
        if (getOrder().isComplaint == 1) {
            text_complain.gone()
        } else {
            text_complain.visible()
        }
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    @SuppressLint("SetTextI18n")
    private fun bindOrderDetails() {
        Log.d("detail_data", getOrder().driverInfo?.vehicleNo.toString())
        headView.setImageURI(getOrder().driverInfo?.avatar)
        text_order_time.text = getOrder().createTime
        text_order_start_address.text = getOrder().depAddress
        text_order_end_address.text = getOrder().destAddress
        // A null mark and an empty mark both hide the note row.
        if (getOrder().mark.isNullOrEmpty()) {
            text_order_mark.gone()
        } else {
            text_order_mark.visible()
            text_order_mark.text = getOrder().mark
        }
        text_car_num.text = getOrder().driverInfo?.vehicleNo
        tv_driver_name.text = getOrder().driverInfo?.driverName
        tv_driver_order_count.text = "${getOrder().driverInfo?.orderCount}单"
        tv_driver_grade.text = getOrder().driverInfo?.starLevelDes
        text_car_type.text = getOrder().serviceModuleName
        tv_car_flag.text = getOrder().serviceName
        // Builds "color·brandmodel", with no separator between brand and model.
        tv_driver_car.text = "${getOrder().driverInfo?.vehicleColor}·${getOrder().driverInfo?.brand}${getOrder().driverInfo?.model}"
        text_order_total_price.text = "${getOrder().payMoney.formatNumber()}元"
        //费用
        // 起步价
        text_order_start_fee.text = "${getOrder().startFee.formatNumber()}元"
        // 公里数（**公里）
        text_order_distance.text = "公里数（${getOrder().orderKm.formatNumber()}千米）"
        // 里程费（**元）
        tv_mile_fee.text = "${getOrder().orderFee.formatNumber()}元"
        // 时长（**分钟）
        tv_time_fee1.text = "时长价（${getOrder().orderTimeMin}分钟）"
        // 时长费（**元）
        tv_time_fee.text = "${getOrder().orderTimeFee.formatNumber()}元"
        // 优惠劵（**元）
        tv_coupon_fee.text = "-${getOrder().couponMoney.formatNumber()}元"
        tv_waitTime.text = "等待费（${getOrder().orderWaitMin}分钟）"
        tv_waitTime_price.text = "${getOrder().orderWaitFee.formatNumber()}元"
        tv_longFee.text = "${getOrder().orderLongFee.formatNumber()}元"
        tv_activity_n.text = getOrder().activityRecord?.activityType
        tv_activity_p.text = "-${getOrder().activityRecord?.realActivityMoney.formatNumber()}元"
        // Compared as a string: only "1" shows the prepayment and refund rows; any other value,
        // including null, hides both.
        if (getOrder().isAdvanceMoneyOrder == "1") {
            ll_yf_view.visible()
            ll_refund_view.visible()
            // advancePayMoney is a string; text that does not parse becomes null before
            // formatting.
            tv_yf_price.text = "${getOrder().advancePayMoney?.toDoubleOrNull().formatNumber()}元"

            // Only the label differs by state: "1" uses the balance label, while "-1" and every
            // other value use the refund label; all three branches show refundMoney.
            if (getOrder().refundState == "-1") {
                tv_refund_name.text = "退款金额"
                tv_refund_price.text = "${getOrder().refundMoney?.formatNumber()}元"
            } else if (getOrder().refundState == "1") {
                tv_refund_name.text = "支付余额"
                tv_refund_price.text = "${getOrder().refundMoney?.formatNumber()}元"
            } else {
                tv_refund_name.text = "退款金额"
                tv_refund_price.text = "${getOrder().refundMoney?.formatNumber()}元"
            }
        } else {
            ll_yf_view.gone()
            ll_refund_view.gone()
        }
        // The coupon row is hidden only when couponMoney is exactly 0.0; no path here shows it
        // again.
        if (getOrder().couponMoney == 0.0) {
            ll_price_coupon.gone()
        } // 优惠见
        // With a null activityRecord the comparison is null == 0.0, which is false, so the
        // activity row stays visible.
        if (getOrder().activityRecord?.realActivityMoney == 0.0) {
            ll_activity_p.gone()
        }

    }

}
