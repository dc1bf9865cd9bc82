/*
 * Shows an order's time, start and end addresses and remark, read from the "data_order" extra. It
 * uses the same title choice from the "type" extra as CancelOrder3Activity. An empty remark shows
 * placeholder text instead of hiding the row, and leaving sets RESULT_OK.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.activity.BaseActivity
import com.soltafen.user.models.Order
import com.velrero.user.R

class CancelOrder4Activity : BaseActivity() {
    /**
     * A missing extra reads as 0, which selects the cancelled title.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    /**
     * The order is cast on its first read in bindOrderInfo, so a missing extra throws during
     * onCreate.
     */
    private val order by lazy { intent.getSerializableExtra("data_order") as Order }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order4)
        immersionBar.init()
        findViewById<ImageView>(R.id.img_back).setOnClickListener { onBackPressed() }

        if (type == 0) {
            findViewById<TextView>(R.id.text_title).text = "已取消"
        } else {
            findViewById<TextView>(R.id.text_title).text = "订单详情"
        }
        bindOrderInfo()
    }

    override fun onBackPressed() {
        // Both the back arrow and the system back key end here, so the caller always receives
        // RESULT_OK.
        this.setResult(Activity.RESULT_OK)
        finish()
    }

    private fun bindOrderInfo() {
        // 订单时间
        findViewById<TextView>(R.id.text_order_time).text = order.createTime
        // 订单起点
        findViewById<TextView>(R.id.text_order_start_address).text = order.depAddress
        // 订单终点
        findViewById<TextView>(R.id.text_order_end_address).text = order.destAddress
        // 订单mark
        if (order.mark == null || order.mark!!.isEmpty()) {
            findViewById<TextView>(R.id.text_order_mark).text = "无"
        } else {
            findViewById<TextView>(R.id.text_order_mark).text = order.mark
        }
    }
}
