/*
 * Shows one invoice fetched from the server and lets the user pay its postage fee with one of two
 * payment methods. onCreate wires the click handlers, registers the activity with PayUtil, then
 * loads the invoice by the id taken from either a passed Invoice extra or an "id" extra. getData
 * posts to invoice/detail and refreshUI fills the views from the response. The chosen method is
 * kept in payType, and the pay button routes to getWeChatPayInfo or getAliPayInfo, whose
 * subscribers hand the server reply to PayUtil. onPaySuccess reloads the invoice, and onDestroy
 * removes the listener and unregisters.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.DateUtils

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.interfaces.PayListener
import com.soltafen.user.models.Invoice
import com.soltafen.user.models.PayInfo
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.Const
import com.soltafen.user.response.PayUtil
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

import kotlinx.android.synthetic.main.activity_invoice_detail.*

import org.jetbrains.anko.startActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.formatNumber

/**
 * Function:发票详情
 */
class InvoiceDetailActivity : TitleActivity(), PayListener {
    /**
     * -1 means no method chosen, 1 is WeChat and 2 is Alipay. The two option views set it, and the
     * pay button branches on it.
     */
    private var payType = -1
    /**
     * Starts as an empty Invoice so handlers never see null. The extra replaces it first, then
     * each successful detail response replaces it again.
     */
    private var invoice: Invoice = Invoice()
    /**
     * Built lazily because the synthetic view lookups only work after setContentView has run.
     */
    private val payTypeViews: Array<TextView> by lazy {
        arrayOf(tv_wechat, tv_alipay)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_detail)
        setTitle("发票详情")
        tv_view_express.setOnClickListener { }
        // Passes the current invoice, which is still the extra or the empty default if the detail
        // request has not returned yet.
        tv_invoice_trips.setOnClickListener { startActivity<ViewInvoiceTripActivity>("data" to invoice) }
        tv_wechat.setOnClickListener {
            payType = 1
            changePayTypeUI(it)
        }
        tv_alipay.setOnClickListener {
            payType = 2
            changePayTypeUI(it)
        }
        tv_pay.setOnClickListener {
            // With payType -1 the user only gets a toast. For example, tapping Alipay sets 2, so
            // the app first checks that Alipay is installed before requesting pay data.
            when {
                payType == -1 -> Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show()
                payType == 1 -> {
                    if (!PayUtil.checkSupportWeChat(this)) {
                        Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    getWeChatPayInfo(invoice.orderNo ?: "")
                }
                payType == 2 -> {
                    if (!PayUtil.checkAliPayState(this)) {
                        Toast.makeText(this, "请先安装支付宝", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    getAliPayInfo(invoice.orderNo ?: "")
                }
            }
        }
        // Registration happens before any request so that onPaySuccess can reach this activity.
        // onDestroy undoes both calls.
        PayUtil.initWeChatPay(this, Const.WX_APP_ID)
        PayUtil.addPayListener(this)
        showDialog()
        // If neither extra is present, no request is sent and the views keep their layout
        // defaults.
        when {
            intent.hasExtra("data") -> {
                // Only the id of the passed invoice is used to refetch. All of its fields are
                // overwritten when the response arrives.
                invoice = intent.getSerializableExtra("data") as Invoice
                getData(invoice.id ?: "")
            }
            intent.hasExtra("id") -> {
                getData(intent.getStringExtra("id") ?: "")
            }
        }
    }

    private fun getData(id: String) {
        showDialog()
        ApiEndpoints.apiService.post("invoice/detail",
                        hashMapOf("userId" to MMKV.defaultMMKV().decodeString("userId"),
                                "id" to id).toRequestBody()
                ).applySchedulers()
                .subscribe(object : RespSubscriber<Invoice>(this) {
                    override fun onSuccess(data: Invoice?, msg: String?) {
                        // A null body leaves the previous invoice and views as they were.
                        if (data != null) {
                            invoice = data
                            refreshUI()
                        }
                    }

                    override fun showToast(): Boolean = true
                })
    }

    private fun refreshUI() {
        // The address and receiver rows are hidden when empty, yet their text is still assigned
        // below.
        if (invoice.address.isNullOrEmpty()) {
            tv_address.hide()
        }
        if (invoice.receiver.isNullOrEmpty()) {
            tv_receiver_name.hide()
        }
        tv_address.text = invoice.address
        tv_receiver_name.text = "${invoice.receiver}   ${invoice.contact}"
        tv_receiver_email.text = invoice.email
        tv_invoice_title.text = invoice.title
        // A titleType of "1" hides both tax-number views. Any other value, null included, shows
        // them.
        if ("1" == invoice.titleType) {
            tv_invoice_taxNumber1.hide()
            tv_invoice_taxNumber.hide()
        } else {
            tv_invoice_taxNumber1.show()
            tv_invoice_taxNumber.show()
        }
        tv_invoice_taxNumber.text = invoice.taxNumber
        tv_invoice_content.text = invoice.mark
        tv_invoice_money.text = "${invoice.invoiceMoney.formatNumber()}"
        tv_invoice_time.text = invoice.createTime?.let { DateUtils.formatDate(DateUtils.parseDate(it), "yyyy年MM月dd日 HH:mm") }
        invoice.orderIds?.split(",")
        val tripCount = invoice.list.size
        tv_invoice_trips.text = "$tripCount"
        var express = ""
        if (invoice.type == 1) {
            express = ""
        }
        // For state 3, the express name and postNumber follow stateStr. For any other state only
        // stateStr is shown.
        tv_express_msg.text = if (invoice.state == 3)
            express + invoice.stateStr + "" + invoice.express + "" + invoice.postNumber
        else {
            express + invoice.stateStr
        }
        tv_express_time.text = invoice.createTime
        // The payment row is visible only while state is 0, so the reload after payment hides it
        // once the server reports a new state.
        if (invoice.state == 0) {
            rl_pay.show()
        } else {
            rl_pay.hide()
        }
    }

    private fun changePayTypeUI(view: View) {
        // Only the tapped view ends up selected. invoice.payType holds the code as text, e.g. "2".
        payTypeViews.forEach { it.isSelected = it == view }
        invoice.payType = payType.toString()
    }

    private fun getWeChatPayInfo(orderNo: String) {
        val postFee = invoice.postFee
        // The dialog cannot be cancelled while the payment request is in flight.
        showDialog(canCancel = false)
        ApiEndpoints.apiService.postForm("pay/v2/wechatPay",
                hashMapOf("orderNo" to orderNo,
                        "body" to getString(R.string.app_name) + "发票邮费",
                        "price" to "${postFee}")).applySchedulers().subscribe(WeChatPaySubscriber())
    }


    private fun getAliPayInfo(orderNo: String) {
        val postFee = invoice.postFee
        // postFee as text goes in body, and the same value is also sent as price.
        val money = postFee.toString() + ""
        val orderInfo = getString(R.string.app_name) + "发票邮费"
        showDialog(canCancel = false)
        ApiEndpoints.apiService.postForm("pay/v2/aliPay",
                hashMapOf("orderNo" to orderNo,
                        "subject" to orderInfo,
                        "body" to money,
                        "price" to "${postFee}")).applySchedulers().subscribe(AliPaySubscriber())
    }

    override fun onPaySuccess() {
        // Reloads from the server instead of editing locally, so state and the payment row reflect
        // the server's view.
        getData(invoice.id ?: "")
    }

    override fun onDestroy() {
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }

    private inner class WeChatPaySubscriber : RespSubscriber<JsonObject>(this@InvoiceDetailActivity) {

        override fun onSuccess(data: JsonObject?, msg: String?) {
            val respJson = data as JsonObject?
            respJson?.let {
                // The reply is mapped onto PayInfo and handed to PayUtil.weChatPay. A null reply
                // starts no payment.
                PayUtil.weChatPay(Gson().fromJson(it, PayInfo::class.java))
            }
        }

        override fun showToast(): Boolean = true
    }

    private inner class AliPaySubscriber : RespSubscriber<JsonObject>(this@InvoiceDetailActivity) {

        override fun onSuccess(data: JsonObject?, msg: String?) {
            val respJson = data as JsonObject?
            respJson?.let {
                // Only the orderInfo field is read, and it is passed to PayUtil together with the
                // activity.
                val orderInfo = it.optString("orderInfo")
                PayUtil.aliPay(this@InvoiceDetailActivity, orderInfo)
            }
        }

        override fun showToast(): Boolean = true

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
