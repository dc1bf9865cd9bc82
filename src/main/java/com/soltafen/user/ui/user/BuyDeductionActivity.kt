/*
 * Lets a user pick a deduction-credit package from a grid loaded from the server, choose WeChat or
 * Alipay, and pay for it. onCreate starts the rules request, and DeductionRuleSubscriber fills the
 * shared deductions list, preselects the first entry and refreshes the price text. Tapping buy
 * checks the selection and the payment app, then createExpenseOrder posts an order.
 * CreateOrderSubscriber reads the order number and, by payType, requests payment data that the
 * WeChat or Alipay subscriber hands to PayUtil. A successful payment reaches payListener, which
 * opens BuySuccessActivity, and an OK result from there is passed back to this screen's caller.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.SpannableBuilder
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.soltafen.user.interfaces.PayListener
import com.soltafen.user.models.Deduction
import com.soltafen.user.models.PayInfo
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.PayUtil
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.DeductionAdapter
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_buy_deduction.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.optString

class BuyDeductionActivity : TitleActivity() {

    /**
     * Set to the first loaded rule or by a grid tap; while null, the buy button only shows a
     * prompt.
     */
    private var selectedDeduction: Deduction? = null
    /**
     * 1 selects the WeChat paths; any other value goes to Alipay in both the buy click and
     * CreateOrderSubscriber. It starts at 1 to match the WeChat option selected later in onCreate.
     */
    private var payType: Int = 1
    /**
     * The adapter gets this same list, so filling it and calling notifyDataSetChanged is what
     * updates the grid.
     */
    private val deductions = ArrayList<Deduction>()

    /**
     * Read from the default MMKV store once, when createExpenseOrder first needs it.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val deductionAdapter by lazy { DeductionAdapter(deductions) }

    /**
     * Registered with PayUtil in onCreate and removed in onDestroy, so callbacks only reach a live
     * activity. runOnUiThread moves the launch onto the main thread whatever thread reports
     * success.
     */
    private val payListener by lazy {
        object : PayListener {
            override fun onPaySuccess() {
                runOnUiThread { startActivityForResult<BuySuccessActivity>(10) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_deduction)

        setTitle("购买乘车抵扣金")
        tvRight.text = "购买记录"

        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = GridLayoutManager(this, 3)
        mRecyclerView.adapter = deductionAdapter

        tvRight.setOnClickListener {
            startActivity<BuyRecordsActivity>()
        }

        // The price text only changes when the tapped item is already flagged selected. Null
        // amounts count as 0, so buyMoney 100.0 with returnMoney 20.0 gives a total of 120.0
        // before formatNumber.
        deductionAdapter.setOnItemClickListener { _, position ->
            val item = deductions[position]

            if(item.isSelected) {
                selectedDeduction = item

                val buyMoney = item.buyMoney.formatNumber()
                val returnMoney = item.returnMoney.formatNumber()
                val total = ((item.buyMoney?:0.00) + (item.returnMoney?:0.00)).formatNumber()

                refreshMoneyUI(buyMoney, returnMoney, total)
            }
        }

        // The two payment options act as a pair: selecting one clears the other, and tapping the
        // one already selected changes nothing.
        tv_wechat.setOnClickListener {
            if(it.isSelected)
                return@setOnClickListener
            it.isSelected = true
            tv_alipay.isSelected = false
            // 微信支付
            payType = 1
        }

        tv_alipay.setOnClickListener {
            if(it.isSelected)
                return@setOnClickListener
            it.isSelected = true
            tv_wechat.isSelected = false
            // 支付宝支付
            payType = 2
        }

        // The checks run in order: a package must be chosen, then the payment method decides which
        // app check runs before any order is created.
        tv_buy_now.setOnClickListener {
            // 去支付
            if(selectedDeduction == null) {
                toast("请选择购买金额")
                return@setOnClickListener
            }

            if(payType == -1) {
                toast("请选择支付方式")
                return@setOnClickListener
            }

            if(payType == 1)
                payWithWeChat()
            else
                payWithAliPay()
        }

        // 初始化微信支付选项的文字样式
        tv_wechat.text = SpannableBuilder("微信支付\n使用微信安全支付")
                .color(this, 0, 4, com.velrero.user.R.color.routing_preference_text_selector_night)
                .build()

        // 初始化支付宝支付选项的文字样式
        tv_alipay.text = SpannableBuilder("支付宝支付\n使用支付宝安全支付")
                .color(this, 0, 5, com.velrero.user.R.color.routing_preference_text_selector_night)
                .build()

        // Registered before any purchase can start, so a completed payment is never missed.
        PayUtil.addPayListener(payListener)

        // 默认微信支付
        tv_wechat.isSelected = true
        // 初始化支付金额等文字信息
        refreshMoneyUI("0", "0", "0")

        // The loading dialog goes up before the rules request, whose subscriber is given this
        // activity as its BaseView.
        showDialog()
        // 加载抵扣金购买规则
        loadDeductionRules()
    }

    /**
     * 刷新价格信息
     */
    private fun refreshMoneyUI(buyMoney: String, returnMoney: String, total: String) {
        // The styled range runs from index 2 to length - 1, which skips the two-character prefix
        // and the final unit character. For "购买100元" (length 6), the range 2..5 covers only "100".
        val buyText = "购买${buyMoney}元"
        tv_buy_money.text = SpannableBuilder(buyText)
                .color(this, 2, buyText.length - 1, R.color.red)
                .size(2, buyText.length - 1, 18)
                .style(2, buyText.length - 1)
                .build()

        tv_tip.text = "送${returnMoney}元，可得${total}元余额"
    }

    /**
     * 获取抵扣金购买规则数据
     */
    private fun loadDeductionRules() {
        // The rules endpoint is called with an empty form map.
        ApiEndpoints.apiService.postForm("expenseMoney/rule", mapOf()).applySchedulers()
                .subscribe(DeductionRuleSubscriber(true, this, this))
    }

    /**
     * 微信支付
     */
    private fun payWithWeChat() {
        // The app is checked first, so no order is created when WeChat can't handle the payment.
        if(!PayUtil.checkSupportWeChat(this)) {
            toast("请先安装微信")
            return
        }

        createExpenseOrder()
    }

    /**
     * 支付宝支付
     */
    private fun payWithAliPay() {
        if(!PayUtil.checkAliPayState(this)) {
            toast("请先安装支付宝")
            return
        }

        createExpenseOrder()
    }

    /**
     * 微信支付
     */
    private fun requestWeChatPay(orderNo: String) {
        // The WeChat request carries the order number, a description built from the app name, and
        // the selected buy amount as price.
        val body = "${getString(R.string.app_name)}乘车抵扣金"
        showDialog()
        ApiEndpoints.apiService
                .postForm("pay/v2/wechatPay", mapOf("orderNo" to orderNo
                , "body" to body
                , "price" to selectedDeduction?.buyMoney.toString())).applySchedulers()
                .subscribe(WeChatPaySubscriber(true, this))
    }

    /**
     * 支付宝支付
     */
    private fun requestAliPay(orderNo: String) {
        // Alipay also gets a subject, and its body text adds the buy amount to the app name.
        val body = "${getString(R.string.app_name)}乘车抵扣金${selectedDeduction?.buyMoney}"
        val subject = "${getString(R.string.app_name)}抵扣金购买"

        showDialog()
        ApiEndpoints.apiService
                .postForm("pay/v2/aliPay", mapOf("orderNo" to orderNo
                , "subject" to subject
                , "body" to body
                , "price" to selectedDeduction?.buyMoney.toString())).applySchedulers()
                .subscribe(AliPaySubscriber(true, this, this))
    }

    /**
     * 创建抵扣金订单
     */
    private fun createExpenseOrder() {
        // The order records the rule id and both amounts of the current selection. Its response
        // supplies the orderNo that the next request needs.
        val params = mapOf("userId" to userId
                , "returnMoney" to selectedDeduction?.returnMoney.toString()
                , "expenseMoneyRuleId" to selectedDeduction?.id.toString()
                , "buyMoney" to selectedDeduction?.buyMoney.toString())
        ApiEndpoints.apiService
                .post("expenseMoney/order", params.toRequestBody()).applySchedulers().subscribe(CreateOrderSubscriber(true, this, this))
    }

    /**
     * Any OK result, such as one from BuySuccessActivity (request code 10), is forwarded to the
     * caller and closes this screen; requestCode is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onDestroy() {
        // The listener is removed before super.onDestroy so PayUtil holds no reference to this
        // activity afterwards.
        PayUtil.removePayListener(payListener)
        super.onDestroy()
    }

    /**
     * Appends the rules to the activity's list, then selects the first one both on the item and in
     * selectedDeduction, so the grid and the price text agree. The adapter is notified even when
     * the list stays empty.
     */
    private class DeductionRuleSubscriber(private val showToastFlag: Boolean, baseView: BaseView, private val activity: BuyDeductionActivity)
        : RespSubscriber<ArrayList<Deduction>>(baseView) {
        override fun onSuccess(resp: ArrayList<Deduction>?, msg: String?) {
            resp?.let {
                activity.deductions.addAll(it)
            }

            if(activity.deductions.isNotEmpty()) {
                activity.deductions[0].isSelected = true
                activity.selectedDeduction = activity.deductions[0]

                val buyMoney = activity.selectedDeduction?.buyMoney.formatNumber()
                val returnMoney = activity.selectedDeduction?.returnMoney.formatNumber()
                val total = ((activity.selectedDeduction?.buyMoney?:0.0) + (activity.selectedDeduction?.returnMoney?:0.0)).formatNumber()

                activity.refreshMoneyUI(buyMoney, returnMoney, total)
            }
            activity.deductionAdapter.notifyDataSetChanged()
        }

        /**
         * Returns the flag passed in at construction; every subscriber here is created with true.
         */
        override fun showToast(): Boolean {
            return showToastFlag
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    /**
     * Chooses the payment request by payType when the order response arrives. A null response
     * starts no payment.
     */
    private class CreateOrderSubscriber(private val showToastFlag: Boolean, baseView: BaseView, private val activity: BuyDeductionActivity)
        : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let {
                val orderNo = it.optString("orderNo")
                if(activity.payType == 1)
                    activity.requestWeChatPay(orderNo)
                else
                    activity.requestAliPay(orderNo)
            }
        }

        override fun showToast(): Boolean {
            return showToastFlag
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    /**
     * Turns the response JSON into a PayInfo through Gson with a TypeToken and passes it to
     * PayUtil.weChatPay. Unlike the others, it needs no activity reference.
     */
    private class WeChatPaySubscriber(private val showToastFlag: Boolean, baseView: BaseView) : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let {
                val token = object : TypeToken<PayInfo>() {}
                val info = Gson().fromJson<PayInfo>(it, token.type)
                PayUtil.weChatPay(info)
            }
        }

        override fun showToast(): Boolean {
            return showToastFlag
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    /**
     * Takes the orderInfo string from the response and passes it, with the activity, to
     * PayUtil.aliPay.
     */
    private class AliPaySubscriber(private val showToastFlag: Boolean, baseView: BaseView, private val activity: BuyDeductionActivity)
        : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let {
                val orderInfo = it.optString("orderInfo")
                PayUtil.aliPay(activity, orderInfo)
            }
        }

        override fun showToast(): Boolean {
            return showToastFlag
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
