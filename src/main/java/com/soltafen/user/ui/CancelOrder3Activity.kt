/*
 * Shows one order, read from the "data_order" extra, with its driver, vehicle, route, remark and
 * cancellation details, and picks the title from the "type" extra. onCreate fills the layout,
 * wires the back, complaint and call actions, and then binds every field through bindDialog. The
 * order is deserialized once, on its first read in bindDialog, and the click listeners reuse that
 * instance when tapped. Leaving through the back arrow or the system back key sets RESULT_OK and
 * finishes.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.activity.BaseActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.soltafen.user.models.Order
import com.velrero.user.R
import org.jetbrains.anko.startActivity
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.kt.baselib.utils.callPhone

/**
 * 已取消订单
 */
class CancelOrder3Activity : BaseActivity() {
    /**
     * A missing extra reads as 0. Then 0 selects the cancelled title, and any other value selects
     * the order-details title.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    /**
     * The order is cast on its first use in bindDialog, so an absent extra, or one that is not an
     * Order, throws during onCreate.
     */
    private val order by lazy { intent.getSerializableExtra("data_order") as Order }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order3)
        immersionBar.init()
        // The back arrow goes through onBackPressed, so it returns the same result as the system
        // back key.
        findViewById<ImageView>(R.id.img_back).setOnClickListener { onBackPressed() }
        bindClick()
        if (type == 0) {
            findViewById<TextView>(R.id.text_title).text = "已取消"
        } else {
            findViewById<TextView>(R.id.text_title).text = "订单详情"
        }
        bindDialog()
    }

    override fun onBackPressed() {
        // The caller gets a success result however this screen is left.
        this.setResult(Activity.RESULT_OK)
        finish()
    }

    private fun bindClick() {
        // 投诉
        findViewById<TextView>(R.id.text_complain)
                .setOnClickListener {
                    // The driver id and the order id travel as the "driverId" and "id" extras.
                    startActivity<ComplaintActivity>("driverId" to order.driverId, "id" to order.orderId)
                }
        // 打电话
        findViewById<ImageView>(R.id.img_call_driver)
                .setOnClickListener {
                    val info = order.driverInfo
                    if (info != null) {
                        val phone = info.phone
                        // A null driverInfo, or a null or empty phone, makes the tap do nothing.
                        if (phone != null && phone.isNotEmpty()) {
                            this.callPhone(order.driverInfo?.phone)
                        }
                    }
                }
    }

    private fun bindDialog() {
        // headIcon
        val mHeadIcon = findViewById<SimpleDraweeView>(R.id.headView)
        // The avatar string is passed as the image URI, and it is null when driverInfo is null.
        mHeadIcon.setImageURI(order.driverInfo?.avatar)

        // 订单时间
        findViewById<TextView>(R.id.text_order_time).text = order.createTime
        // 订单起点
        findViewById<TextView>(R.id.text_order_start_address).text = order.depAddress
        // 订单终点
        findViewById<TextView>(R.id.text_order_end_address).text = order.destAddress
        // 订单mark
        if (order.mark == null || order.mark!!.isEmpty()) {
            findViewById<TextView>(R.id.text_order_mark).gone()
        } else {
            findViewById<TextView>(R.id.text_order_mark).visible()
            findViewById<TextView>(R.id.text_order_mark).text = order.mark
        }
        // 车牌号
        findViewById<TextView>(R.id.text_car_num).text = order.driverInfo?.vehicleNo
        //  姓名
        findViewById<TextView>(R.id.tv_driver_name)
                .text = order.driverInfo?.driverName
        // 接单量
        findViewById<TextView>(R.id.tv_driver_order_count)
                .text = "${order.driverInfo?.orderCount}单"
        // 等级
        findViewById<TextView>(R.id.tv_driver_grade)
                .text = String.format("%.1f", order.driverInfo?.avgServiceScore)
        // 车型
        findViewById<TextView>(R.id.text_car_type).text = order.serviceModuleName
        // 品类
        findViewById<TextView>(R.id.tv_car_flag).text = order.serviceName
        // 车辆颜色品牌型号
        findViewById<TextView>(R.id.tv_driver_car)
                .text = "${order.driverInfo?.vehicleColor}·${order.driverInfo?.brand}${order.driverInfo?.model}"
        // 取消方式
        findViewById<TextView>(R.id.tv_cancel_type)
                .text = when (order.state) {
                    // State 20 gets the user label and 21 the driver label. Every other state,
                    // such as 0, falls through to the platform label.
                    20 -> "用户取消"
                    21 -> "司机取消"
                    else -> "平台取消"
                }
        // 取消费用
        findViewById<TextView>(R.id.tv_cancel_price)
                .text = "￥${order.cancelMoney}"
        // 取消原因
        findViewById<TextView>(R.id.tv_cancel_reason)
                .text = order.reason
        // 取消原因描述
        findViewById<TextView>(R.id.tv_cancel_describe)
                .text = order.reasonMark
    }
}
