/*
 * Lets the user choose WeChat or Alipay and pay the order described by the extras. Either way the
 * server is asked for payment data first: the WeChat reply goes to PayInfoSubscriber, and the
 * Alipay reply's orderInfo goes to PayUtil.aliPay. The activity stays registered with PayUtil as a
 * PayListener until onDestroy and closes when a payment success is reported.
 */
package com.soltafen.user.ui.user.wallet

import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject
import com.soltafen.user.interfaces.PayListener
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.PayUtil
import com.soltafen.user.ui.PayInfoSubscriber
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_wallet_pay.*

/**
 * Pays an order the balance does not cover by WeChat or Alipay. Extras: "money" (Double), "order_no", "body_desc".
 */
class WalletPayActivity : TitleActivity(), PayListener {
    private val money by lazy { intent.getDoubleExtra("money", 0.0) }
    private val orderNo by lazy { intent.getStringExtra("order_no") ?: "" }
    private val body by lazy { intent.getStringExtra("body_desc") ?: "" }
    // 1 WeChat, 2 Alipay
    private var payType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_pay)
        setTitle("支付")
        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")
        PayUtil.addPayListener(this)
        tv_money.text = "¥${money.formatMoney()}"
        // WeChat is selected at start to match payType = 1, and the two click handlers keep the
        // highlight and payType in step.
        tv_wechat.isSelected = true
        tv_wechat.setOnClickListener {
            payType = 1
            tv_wechat.isSelected = true
            tv_alipay.isSelected = false
        }
        tv_alipay.setOnClickListener {
            payType = 2
            tv_alipay.isSelected = true
            tv_wechat.isSelected = false
        }
        tv_pay.setOnClickListener { pay() }
    }

    private fun pay() {
        // The price is sent via Double.toString, so 12.5 becomes "12.5" and 10 becomes "10.0".
        val params = mapOf("orderNo" to orderNo, "body" to body, "price" to money.toString())
        if (payType == 1) {
            // A missing app stops the flow before any request, so no payment data is fetched.
            if (!PayUtil.checkSupportWeChat(this)) {
                Toast.makeText(this, "请先安装微信再支付", Toast.LENGTH_SHORT).show()
                return
            }
            showDialog(canCancel = false)
            ApiEndpoints.apiService.postForm("pay/v2/wechatPay", params).applySchedulers()
                .subscribe(PayInfoSubscriber(true, this, this))
        } else {
            if (!PayUtil.checkAliPayState(this)) {
                Toast.makeText(this, "请先安装支付宝再支付", Toast.LENGTH_SHORT).show()
                return
            }
            showDialog(canCancel = false)
            // Alipay takes the same fields plus "subject", which is set to the body text.
            ApiEndpoints.apiService.postForm("pay/v2/aliPay", params + ("subject" to body)).applySchedulers()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        PayUtil.aliPay(this@WalletPayActivity, data.optString("orderInfo"))
                    }
                })
        }
    }

    override fun onPaySuccess() {
        // runOnUiThread makes finish run on the main thread, whichever thread reports the payment.
        runOnUiThread { finish() }
    }

    override fun onDestroy() {
        // Pairs with addPayListener in onCreate; without it the destroyed activity would stay
        // registered.
        PayUtil.removePayListener(this)
        super.onDestroy()
    }
}
