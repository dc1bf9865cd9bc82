/*
 * Loads the order through OrderDetailSubscriber, which returns it through bindOrder, and money()
 * takes the amount due from it. The pay button checks the wallet for a trade password, then asks
 * for it. checkPwd keeps it in payPwd and checks it, and startPay spends it. The activity
 * registers with PayUtil in onCreate and unregisters in onDestroy, so payments made outside the
 * wallet refresh the order while this screen exists.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.encrypt
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.interfaces.PayListener
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.PayUtil
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.SetTradePwd2Activity
import com.soltafen.user.ui.user.ValidPhoneActivity
import com.soltafen.user.ui.user.dialog.PayPwdDialogFragment
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * Pays an order awaiting payment (state 8) or its cancellation fee (state 15) from the wallet balance with the
 * trade password: the password is checked first (PayRequestSubscriber; a wrong one offers retry or "forgot password"),
 * then startPay pays (WalletPaySubscriber; a short balance opens WalletPayActivity, WeChat or Alipay). Extra: "orderId".
 */
class OrderPayActivity : TitleActivity(), PayListener {
    /**
     * A missing extra sends an empty order id.
     */
    private val orderId by lazy { intent.getStringExtra("orderId") ?: "" }
    /**
     * An empty string when signed out; the requests still send it.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") ?: "" }
    private var order = Order()
    /** The trade password typed for the payment under way, handed on to startPay by PayRequestSubscriber. */
    var payPwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_pay)
        setTitle("订单支付")
        PayUtil.addPayListener(this)
        findViewById<TextView>(R.id.btn_confirm_pay).setOnClickListener { checkPayPwd() }
        showDialog()
        // The dialog is opened here and left for the detail subscriber.
        refreshOrderDetail()
    }

    fun bindOrder(order: Order) {
        this.order = order
    }

    fun orderOf() = order

    fun refreshOrderDetail() {
        ApiEndpoints.apiService.post("order/userOrder/getOrderInfo", mapOf("orderId" to orderId, "userId" to userId).toRequestBody())
            .applySchedulers()
            .subscribe(OrderDetailSubscriber(true, this, this, this))
    }

    /**
     * Example: state 15 with cancelMoney 5.0 gives 5.0; state 8 with payMoney null gives 0.0.
     */
    private fun money() = (if (order.state == 15) order.cancelMoney else order.payMoney) ?: 0.0

    /** A wallet without a trade password sends the user to set one first. */
    private fun checkPayPwd() {
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post("wallet/home", mapOf("id" to userId).toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    // An empty payPwd field in the wallet means no trade password has been set
                    // yet.
                    if (data.optString("payPwd").isEmpty()) startActivityForResult<SetTradePwd2Activity>(5)
                    else showPayPwdDialog()
                }
            })
    }

    private fun showPayPwdDialog() {
        // The amount is passed as text, so 12.5 is shown as "12.5".
        val fragment = PayPwdDialogFragment().withArguments("money" to money().toString(), "msg" to "支付金额")
        // Only type 1, a finished entry, goes on to the check.
        fragment.setCallback { type, pwd -> if (type == 1) checkPwd(pwd.toString()) }
        fragment.show(supportFragmentManager, "ppd")
    }

    /** The trade password is checked before paying; its answer is the order number startPay pays. */
    private fun checkPwd(pwd: String) {
        // Stored before the request, so the subscriber can pass the same password on to startPay.
        payPwd = pwd
        showDialog(canCancel = false)
        // The password is encrypted before sending, and a null order number is sent as "".
        ApiEndpoints.apiService.post("ec/userOrder/checkPayPwd", mapOf("orderNo" to (order.orderNo ?: ""), "payPwd" to pwd.encrypt()).toRequestBody())
            .applySchedulers()
            .subscribe(PayRequestSubscriber(true, this, this, this, this))
    }

    /** Pays the order the password check answered (orderInfo, its number) from the balance. */
    fun startPay(orderInfo: String, pwd: String) {
        // The amount is worked out again at the moment of payment, from the order as it is now.
        val params = mapOf("orderNo" to orderInfo, "payMoney" to money().toString(), "payPwd" to pwd.encrypt())
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post("ec/userOrder/payOrderBalance", params.toRequestBody())
            .applySchedulers()
            .subscribe(WalletPaySubscriber(true, this, this, this, money(), orderInfo, getString(R.string.app_name) + "乘车费用"))
    }

    /** The wrong trade password: retry, or reset it from a phone code ("forgot password"). */
    fun resetPayPwd() {
        val fragment = ConfirmDialogFragment().withArguments("msg" to "交易密码错误，请重试", "left" to "重试", "right" to "忘记密码")
        // Id 0 is the left button, "重试", which opens the dialog again. Any other id opens the
        // phone check with type 3.
        fragment.setCallback { id, _ -> if (id == 0) showPayPwdDialog() else startActivity<ValidPhoneActivity>("type" to 3) }
        fragment.show(supportFragmentManager, "cd")
    }

    /** Paid by WeChat or Alipay on WalletPayActivity. */
    override fun onPaySuccess() {
        // Posted to the UI thread, so the request starts there whichever thread PayUtil calls
        // from.
        runOnUiThread { refreshOrderDetail() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 3: back from rating the paid order
        if (requestCode == 3) {
            // Returning OK lets the screen behind reload the now-paid order.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        PayUtil.removePayListener(this)
        super.onDestroy()
    }
}
