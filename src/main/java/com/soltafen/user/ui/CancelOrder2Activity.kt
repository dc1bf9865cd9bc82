/*
 * Lets the user pick a reason for cancelling an order, posts it with any typed description to the
 * cancel endpoint, and closes with RESULT_OK once the order is cancelled. The same close also runs
 * when the server reports the order was already cancelled.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

class CancelOrder2Activity: TitleActivity() {
    /**
     * Falls back to an empty string when the intent carries no "id" extra.
     */
    private val id by lazy { intent.getStringExtra("id") ?: "" }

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
        val checkId = rg.checkedRadioButtonId
        // RadioGroup returns -1 when no button is checked.
        if (checkId == -1) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        val rb = findViewById<RadioButton>(R.id.rb8)
        // Only the rb8 option requires a description; any other reason may be sent with empty
        // content.
        if (rb.isChecked && content.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        // The label text of the chosen button becomes the reason that is sent.
        val checkedButton = rg.findViewById<RadioButton>(checkId)

        showDialog()
        // isCancelDriver is always sent as "0".
        ApiEndpoints.apiService
                .post("order/userOrder/cancelOrder", mapOf("reason" to checkedButton.text.toString(),
                        "reasonMark" to content, "isCancelDriver" to "0", "orderId" to id).toRequestBody())
                .applySchedulers()
                .subscribe(object: RespSubscriber<Any>(this) {
                    override fun showToast() = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // An error saying the order is already cancelled ends the screen as if the
                        // request had succeeded.
                        if (msg.contains("已取消")) {
                            orderCanceled()
                        }
                    }

                    override fun onSuccess(resp: Any?, msg: String?) {
                        Toast.makeText(this@CancelOrder2Activity, "订单取消成功", Toast.LENGTH_SHORT).show()
                        orderCanceled()
                    }

                })
    }

    private fun orderCanceled() {
        // Tells the launching activity that the order is now cancelled.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
