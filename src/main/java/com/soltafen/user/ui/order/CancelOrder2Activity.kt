/*
 * Lets the user pick an order-cancellation reason and post it to the cancel endpoint. Submit
 * checks the selection first, and for rb8 it also needs a description. Then it shows a dialog and
 * sends the checked button's label with the trimmed text. OrderCancelSubscriber handles the reply
 * and calls back so the activity returns RESULT_OK and closes.
 */
package com.soltafen.user.ui.order

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

class CancelOrder2Activity : TitleActivity() {

    /**
     * The order id comes from the launching intent and is an empty string when absent; it is sent
     * as is.
     */
    private val id by lazy { intent.getStringExtra("id")?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order2)
        setTitle("取消原因")
        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        val checkedId = rg.checkedRadioButtonId
        // -1 means no button in the group is checked.
        if (checkedId == -1) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        val etContent = findViewById<EditText>(R.id.et_content)
        val content = etContent.text.toString().trim()
        val rb8 = findViewById<RadioButton>(R.id.rb8)
        // Only rb8 requires a description; other reasons may be sent with empty content.
        if (rb8.isChecked) {
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // The checked id is looked up inside the group, so that button's visible label becomes the
        // reason.
        val rb = rg.findViewById<RadioButton>(checkedId)
        val reason = rb.text.toString()
        showDialog()
        ApiEndpoints.apiService.post("base/bizUserCarHailingOrder/cancelOrder", mapOf(
            "reason" to reason,
            "reasonMark" to content,

            "isCancelDriver" to "0",
            "orderId" to id
        ).toRequestBody()).applySchedulers().subscribe(OrderCancelSubscriber(true, this, this, this, this))
    }
    /**
     * RESULT_OK tells the calling screen that the order is cancelled.
     */
    private fun orderCanceled() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    class OrderCancelSubscriber(private val showToastEnabled: Boolean, private val callback: BaseView, host: BaseView, private val activity: CancelOrder2Activity, activity1: CancelOrder2Activity?) : RespSubscriber<Any?>(host) {
        override fun onSuccess(data: Any?, msg: String?) {
            Toast.makeText(activity, "订单取消成功", Toast.LENGTH_SHORT).show()
            activity.orderCanceled()
        }

        override fun showToast(): Boolean {
            return showToastEnabled
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            // An error whose message says the order is already cancelled is treated like success
            // and closes the screen; any other error only shows its message.
            if (msg.contains("已取消")) {
                activity.orderCanceled()
            } else {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
