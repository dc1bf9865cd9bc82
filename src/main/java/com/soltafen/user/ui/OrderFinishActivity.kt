/*
 * Shows a finished ride: it reads the Order passed in the launching intent, fills the screen with
 * the driver, the route and the fare breakdown, and lets the rider call the driver or file a
 * complaint. onCreate wires the click handlers before getData fills the views, and every back path
 * ends with RESULT_OK.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.os.Bundle
import android.util.Log
import cn.kt.baselib.activity.BaseActivity
import com.soltafen.user.models.Order
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_order_finish.*
import org.jetbrains.anko.startActivity
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.callPhone

class OrderFinishActivity : BaseActivity() {
    /**
     * Read on first use, so the launching intent must carry a serialized Order under "data_order".
     */
    private val order: Order by lazy {
        intent.getSerializableExtra("data_order") as Order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_finish)
        immersionBar.init()
        img_back.setOnClickListener {
            onBackPressed()
        }

        iv_call.setOnClickListener {
            // Dials only when the driver info and its phone are present and non-empty; otherwise
            // the tap does nothing.
            if (!order.driverInfo?.phone.isNullOrEmpty()) {
                this.callPhone(order.driverInfo?.phone)
            }
        }
        text_complain.setOnClickListener {
            // The complaint screen gets the driver id under "driverId" and the order id under
            // "id".
            startActivity<ComplaintActivity>("driverId" to order.driverId, "id" to order.orderId)
        }

        initView()
        getData()

    }

    override fun onBackPressed() {
        // Reports RESULT_OK for both system back and img_back, which routes here.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun getData() {
        Log.d("detail_data", order.driverInfo?.vehicleNo.toString())
        headView.setImageURI(order.driverInfo?.avatar)
        text_order_time.text = order.createTime
        text_order_start_address.text = order.depAddress
        text_order_end_address.text = order.destAddress
        run {
            // The remark row is hidden for a null or empty mark and shown with the text otherwise.
            if (order.mark.isNullOrEmpty()) {
                text_order_mark.gone()
            } else {
                text_order_mark.visible()
                text_order_mark.text = order.mark
            }
        }
        text_car_num.text = order.driverInfo?.vehicleNo
        tv_driver_name.text = order.driverInfo?.driverName
        tv_driver_order_count.text = "${order.driverInfo?.orderCount}单"
        // Rounds the driver score to one decimal, e.g. 4.56 shows as 4.6.
        tv_driver_grade.text = String.format("%.1f", order.driverInfo?.avgServiceScore)
        text_car_type.text = order.serviceModuleName
        tv_car_flag.text = order.serviceName
        tv_driver_car.text = "${order.driverInfo?.vehicleColor}·${order.driverInfo?.brand}${order.driverInfo?.model}"
        text_order_total_price.text = "${order.payMoney.formatNumber()}元"
        text_order_start_fee.text = "${order.startFee.formatNumber()}元"
        text_order_distance.text = "公里数（${order.orderKm.formatNumber()}km）"
        tv_mile_fee.text = "${order.orderFee.formatNumber()}元"
        tv_time_fee1.text = "时长价（${order.orderTimeMin}分钟）"
        tv_time_fee.text = "${order.orderTimeFee.formatNumber()}元"
        tv_coupon_fee.text = "${order.couponMoney.formatNumber()}元"
        tv_waitTime.text = "等待费（${order.orderWaitMin}min）"
        tv_waitTime_price.text = "${order.orderWaitFee.formatNumber()}元"
        tv_longFee.text = "${order.orderLongFee.formatNumber()}元"
        // Hides the coupon row only when the discount is exactly 0.0; any other amount leaves the
        // row as the layout defines it.
        if (order.couponMoney == 0.0)  {
            ll_price_coupon.gone()
        }

    }

    private fun initView(){

    }


}
