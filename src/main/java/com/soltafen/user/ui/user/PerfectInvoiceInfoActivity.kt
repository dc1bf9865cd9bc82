/*
 * Collects invoice details for the orders passed in the launching intent, fills one Invoice model
 * from the form and submits it to the invoice/apply endpoint. Every field listener writes straight
 * into mInvoice and then calls checkState to enable or disable the submit button. On submit, a
 * paper invoice with a positive postage goes through createOrder, which needs a chosen pay type
 * and then applies or pays by WeChat, Alipay or wallet balance, always charging postFee. Every
 * other case goes through pay, which only applies. onCreate registers this activity with PayUtil
 * as a PayListener and onDestroy removes it, and onPaySuccess opens a success screen whose OK
 * result closes this one.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpannableBuilder
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.encrypt
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.CityPickerDialog
import com.soltafen.user.interfaces.PayListener
import com.soltafen.user.models.Invoice
import com.soltafen.user.models.PayInfo
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.Const
import com.soltafen.user.response.PayUtil
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.dialog.PayPwdDialogFragment
import com.velrero.user.R
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_perfect_invoice_info.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class PerfectInvoiceInfoActivity : TitleActivity(), PayListener {

    /**
     * Extras from the launching intent, each read once on first access; the three amounts default
     * to 0.0 when the extra is absent, and postFee is the amount every payment path below charges.
     */
    private val ids by lazy { intent.getStringExtra("ids") }
    val money by lazy { intent.getDoubleExtra("money", 0.0) }
    val fullMoney by lazy { intent.getDoubleExtra("fullMoney", 0.0) }
    private val postFee by lazy { intent.getDoubleExtra("postFee", 0.0) }
    /**
     * titleType 0 is a company heading that needs a tax number and 1 a personal heading; type 0 is
     * an electronic invoice and 1 a paper one that shows the receiving address block.
     */
    private var titleType = 0 //抬头类型
    private var type = 0 //发票类型
    var balanceMoney: Double = 0.0 //余额
    /**
     * 0 wallet balance, 1 WeChat, 2 Alipay; -1 means nothing chosen, and createOrder refuses to go
     * on with it.
     */
    var payType = -1//支付方式
    /**
     * Read lazily, so the cast runs only when the total amount is tapped to open the trip detail
     * screen.
     */
    private val invoiceTrip by lazy { intent.getSerializableExtra("data") as Invoice }
    /**
     * A non-empty value makes payOrder show the password dialog directly for balance payment
     * instead of calling checkPayPwd; it becomes "1" on an OK result for request code 5.
     */
    var payStatus = ""
    var orderId = ""//订单id
    /**
     * When non-empty, apply skips the invoice/apply request and goes straight to payOrder with
     * this number.
     */
    var orderNo = ""//已申请发票的订单号
    private var moreMark = "" //备注
    private var moreAddress = "" //联系方式
    private var moreBank = "" //开户行
    /**
     * Kept in payType order (balance, WeChat, Alipay); changePayTypeUI marks only the tapped view
     * as selected.
     */
    private val payTypeViews by lazy {
        arrayOf<TextView>(
            tv_balance_pay,
            tv_wechat,
            tv_alipay
        )
    }//支付方式

    /**
     * The single request model that all listeners fill in and that both apply and pay serialise
     * with toMap.
     */
    private val mInvoice = Invoice()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfect_invoice_info)
        setTitle("完善开票信息")
        // Drops the title bar's elevation to 0 at the very top and raises it to 5dp as soon as the
        // content is scrolled.
        mScrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY == 0) {
                ViewCompat.setElevation(titleLayout, 0f)
            } else {
                ViewCompat.setElevation(titleLayout, dip(5).toFloat())
            }
        }
        // Each radio listener acts only on the newly checked button, so the unchecked partner's
        // callback changes nothing; the chosen value is copied into mInvoice at once.
        rb_type_electronic.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                type = 0
                ll_receiving_address.hide()
                mInvoice.type = type
            }
        }
        rb_type_paper.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                type = 1
                ll_receiving_address.show()
                mInvoice.type = type
            }
        }
        rb_company.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                titleType = 0
                ll_tax_number.show()
                mInvoice.titleType = "$titleType"
            }
        }
        rb_personal.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                titleType = 1
                ll_tax_number.hide()
                mInvoice.titleType = "$titleType"
            }
        }

        // A picked city is only accepted when the dialog calls back with type 1.
        tv_user_city1.setOnClickListener {
            CityPickerDialog().apply {
                setCallback { type, citys ->
                    if (type == 1) {
                        tv_user_city1.text = citys
                        mInvoice.area = citys
                        checkState()
                    }
                }
            }.show(supportFragmentManager, "")

        }

        /**
         * 监听抬头
         */
        (et_title.afterTextChangeEvents().debounce(300, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe {
                // Runs after the text has stopped changing for 300 ms; a null editable stores
                // null, which checkState treats as empty.
                mInvoice.title = it.editable?.toString()
                checkState()
            }).addTo(this)
        //监听税号
        (et_tax_number.afterTextChangeEvents().debounce(300, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe {
                mInvoice.taxNumber = it.editable?.toString()
                checkState()
            }).addTo(this)
        /**
         * 监听收件人
         */
        (et_user_name.afterTextChangeEvents().debounce(300, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe {
                // Receiver, phone and address are stored for the request but checkState does not
                // require them, even for a paper invoice.
                mInvoice.receiver = it.editable?.toString()
                checkState()
            }).addTo(this)
        /**
         * 监听手机号
         */
        (et_user_phone.afterTextChangeEvents().debounce(300, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe {
                mInvoice.contact = it.editable?.toString()
                checkState()
            }).addTo(this)
        /**
         * 监听详细地址
         */
        (et_user_address.afterTextChangeEvents().debounce(300, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe {
                mInvoice.address = it.editable?.toString()
                checkState()
            }).addTo(this)
        /**
         * 监听邮箱地址
         */
        (et_email.afterTextChangeEvents().debounce(300, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe {
                // The email is required both by checkState and by the submit handler, whatever the
                // heading type.
                mInvoice.email = it.editable?.toString()
                checkState()

            }).addTo(this)
        //更多信息
        tv_more_info.setOnClickListener {
            // Request code 0; the mark, contact and bank details come back in onActivityResult.
            startActivityForResult<MoreInvoiceInfoActivity>(0)
        }
        //总金额明细
        tv_total_money.setOnClickListener {
            startActivity<ViewInvoiceTripActivity>("data" to invoiceTrip)
        }
        //选择余额支付
        tv_balance_pay.setOnClickListener {
            // The balance option can only be picked when balanceMoney covers postFee; while
            // balanceMoney is still its initial 0.0, only a postFee of 0 passes.
            if (canUseBalance()) {
                payType = 0
                changePayTypeUI(it)
            } else {
                Toast.makeText(this, "余额不足，请先充值或使用其他支付方式", Toast.LENGTH_SHORT).show()
            }
        }
        tv_wechat.setOnClickListener {
            payType = 1
            changePayTypeUI(it)
        }
        tv_alipay.setOnClickListener {
            payType = 2
            changePayTypeUI(it)
        }

        tv_charge_balance.setOnClickListener {
            // Request code 2 reloads the wallet in onActivityResult once the top-up screen returns
            // OK.
            startActivityForResult<BuyDeductionActivity>(2)
        }
        //提交
        tv_submit.setOnClickListener {
            //验证税号
            if (titleType == 0) {
                // Because && binds tighter than ||, this rejects an empty number or one whose
                // length is not 15, 17, 18 or 20; a 16-character number fails, an 18-character one
                // passes.
                if (mInvoice.taxNumber.isNullOrEmpty() || mInvoice.taxNumber?.length != 15
                    &&
                    mInvoice.taxNumber?.length != 18
                    &&
                    mInvoice.taxNumber?.length != 17
                    &&
                    mInvoice.taxNumber?.length != 20
                ) {
                    Toast.makeText(this, "请输入正确的税号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            if (mInvoice.email.isNullOrEmpty()) {
                Toast.makeText(this, "邮箱地址不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isValidEmail(mInvoice.email)) {
                Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // only a paper invoice is posted, so only it can carry postage
            if (type == 1 && postFee > 0) createOrder() else pay()
        }
        //这里的操作用来修改字体大小
        rb_type_electronic.text =
            SpannableBuilder("电子发票\n最快5分钟开具").size(4, 12, 12).build()
        // Both invoice-type labels start the size span at index 4, the newline after the
        // four-character title.
        rb_type_paper.text =
            SpannableBuilder("纸质发票\n预计5天内到达").size(4, 12, 12).build()
        // The color span covers the whole label: 4 characters for 微信支付 and 5 for 支付宝支付.
        tv_wechat.text =
            SpannableBuilder("微信支付").color(
                this,
                0,
                4,
                R.color.routing_preference_text_selector_night
            ).build()
        tv_alipay.text =
            SpannableBuilder("支付宝支付").color(
                this,
                0,
                5,
                R.color.routing_preference_text_selector_night
            )
                .build()
        // The red span starts at strB.length - strA.length - 1, so it covers the fee and the
        // trailing 元; for a formatted fee of "8", strB "邮费8元" has length 4 and the span runs from
        // 2 to 4. With fullMoney above 0 the free-postage threshold is placed in front of the same
        // red fee.
        if (fullMoney <= 0) {
            val strA = postFee.formatNumber("##.##")
            val strB = "邮费" + strA + "元"
            tv_post_fee.text = SpannableBuilder(strB)
                .color(
                    this,
                    strB.length - strA.length - 1,
                    strB.length,
                    R.color.red
                )
                .build()
        } else {
            val strA = postFee.formatNumber("##.##")
            val strB = "满" + fullMoney.formatNumber("##.##") + "元包邮，不足收取邮费" + strA + "元"
            tv_post_fee.text = SpannableBuilder(strB)
                .color(
                    this,
                    strB.length - strA.length - 1,
                    strB.length,
                    R.color.red
                )
                .build()
        }
        //默认选择电子发票
        rb_type_electronic.isChecked = true
        // These lines repeat what the electronic listener does, so the defaults hold even when
        // that button was already checked and no change event fires.
        ll_receiving_address.hide()
        mInvoice.type = type
        mInvoice.titleType = "$titleType"
        // The order ids, the stored user id and the invoice amount are fixed here and never change
        // on this screen.
        mInvoice.orderIds = ids
        mInvoice.userId = MMKV.defaultMMKV().decodeString("userId")
        mInvoice.invoiceMoney = money
        val te = money.formatNumber() + "元"
        // The c_1 color covers everything but the final 元.
        tv_total_money.text = SpannableBuilder(te).color(this, 0, te.length - 1, R.color.c_1).build()
        // payType is set before changePayTypeUI so that mInvoice.payType is written as "1" for the
        // default WeChat choice.
        payType = 1
        changePayTypeUI(tv_wechat)//默认选择微信支付
        // The listener registered here receives onPaySuccess and is removed again in onDestroy.
        PayUtil.initWeChatPay(this, Const.WX_APP_ID)
        PayUtil.addPayListener(this)
        getWalletInfo()
    }

    //查询余额详情
    private fun getWalletInfo() {
        // Posts the stored user id to wallet/home, and BalanceSubscriber handles the reply.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        ApiEndpoints.apiService.post("wallet/home", mapOf(Pair("id", userId)).toRequestBody())
            .applySchedulers()
            .subscribe(BalanceSubscriber(true, this, this, this))
    }

    /**
     * A company heading (titleType 0) needs title, tax number and email; a personal heading needs
     * title and email. Only emptiness is checked here; tax-number length and email format are
     * validated on submit.
     */
    private fun checkState() {
        tv_submit.isEnabled = if (titleType == 0) {
            !mInvoice.title.isNullOrEmpty() && !mInvoice.taxNumber.isNullOrEmpty() && !mInvoice.email.isNullOrEmpty()
        } else {
            !mInvoice.title.isNullOrEmpty() && !mInvoice.email.isNullOrEmpty()
        }
    }

    /**
     * Compared against postFee, which is also the payMoney that balancePay sends.
     */
    fun canUseBalance(): Boolean {
        return balanceMoney >= postFee
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    if (data != null) {
                        moreMark = data.getStringExtra("mark") ?: ""
                        moreAddress = data.getStringExtra("address") ?: ""
                        moreBank = data.getStringExtra("bank") ?: ""
                        mInvoice.mark = moreMark
                        mInvoice.contactInfo = moreAddress
                        mInvoice.bankInfo = moreBank
                        // Shows how many of the three optional fields are filled, e.g. a mark and
                        // a bank but no address gives "2"; with none the placeholder label comes
                        // back.
                        val count = arrayOf(moreMark, moreAddress, moreBank).filter { it.isNotEmpty() }.size
                        if (count <= 0) {
                            tv_more_info.text = "更多信息（选填）"
                        } else {
                            tv_more_info.text = "$count"
                        }
                    }
                }

                2 -> getWalletInfo()

                5 -> {
                    payStatus = "1"
                }

                10 -> {//发票提交成功返回
                    // Request 10 is the success screen opened by onPaySuccess; finishing here
                    // passes RESULT_OK on to this activity's caller.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * 根据金额显示支付密码弹窗
     */
    fun showPayPwdDialogOf(orderNo: String) {
        // The dialog shows postFee, and only a callback of type 1 starts balancePay with the
        // entered password.
        val money = postFee
        PayPwdDialogFragment().apply {
            setCallback { type: Int, pwd: String? ->
                if (type == 1) balancePay(orderNo, pwd.toString())
            }
            withArguments("money" to "$money", "msg" to "发票邮费")
        }.show(supportFragmentManager, "")
    }

    //创建订单
    private fun createOrder() {
        // WeChat needs checkSupportWeChat to pass and Alipay needs checkAliPayState; balance has
        // no extra check here, as tapping it already required canUseBalance.
        if (payType == -1) {
            toast("请选择支付方式")
            return
        }
        when (payType) {
            0 -> {
                apply()
            }
            1 -> {
                if (!PayUtil.checkSupportWeChat(this)) {
                    Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show()
                    return
                }
                apply()
            }
            2 -> {
                if (!PayUtil.checkAliPayState(this)) {
                    Toast.makeText(this, "请先安装支付宝", Toast.LENGTH_SHORT).show()
                    return
                }
                apply()
            }
        }
    }

    //申请发票接口；发票已申请时直接支付
    private fun apply() {
        // Reusing orderNo avoids a second invoice/apply after an earlier application; otherwise
        // the progress dialog is shown before the request.
        if (orderNo.isNotEmpty()) return payOrder(orderNo)
        showDialog()
        ApiEndpoints.apiService.post("invoice/apply", mInvoice.toMap().toRequestBody())
            .applySchedulers()
            .subscribe(OrderPaySubscriber(true, this, this, this))
    }

    //获取支付信息，设置支付密码，微信支付，支付宝支付
    fun payOrder(orderNo: String) {
        // Pay types 1 and 2 fetch third-party pay parameters, while balance shows the password
        // dialog when payStatus is set and otherwise goes through checkPayPwd first.
        when (payType) {
            1 -> getWeChatPayInfo(orderNo)
            2 -> getAliPayInfo(orderNo)
            else -> if (payStatus.isNotEmpty()) {
                showPayPwdDialogOf(orderNo)
            } else {
                checkPayPwd(orderNo)
            }
        }
    }


    //申请发票提交
    private fun pay() {
        // Same endpoint and body as apply, but no payment step follows; used when no postage is
        // charged.
        showDialog()
        ApiEndpoints.apiService.post("invoice/apply", mInvoice.toMap().toRequestBody())
            .applySchedulers()
            .subscribe(OrderIdSubscriber(true, this, this, this))
    }

    //验证支付密码
    fun checkPayPwd(pwd: String) {
        // Loads wallet/home again for the stored user and hands the passed string to
        // PayPwdCheckSubscriber together with the reply.
        showDialog(canCancel = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        ApiEndpoints.apiService.post("wallet/home", mapOf(Pair("id", userId)).toRequestBody())
            .applySchedulers()
            .subscribe(
                PayPwdCheckSubscriber(
                    true,
                    this,
                    this,
                    this,
                    pwd
                )
            )
    }

    //使用余额支付
    private fun balancePay(orderNo: String, pwd: String) {
        // The password goes through encrypt before it is sent, and the amount is postFee as a
        // string.
        val payMoney = postFee
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post(
            "invoice/payOrderBalance",
            mapOf("orderNo" to orderNo, "payMoney" to "$payMoney", "payPwd" to pwd.encrypt()).toRequestBody()
        )
            .applySchedulers()
            .subscribe(
                BalanceErrorSubscriber(
                    true,
                    this,
                    this,
                    this,
                    this,
                    orderNo
                )
            )

    }

    //用户微信支付
    fun getWeChatPayInfo(orderNo: String) {
        // Requests WeChat pay parameters as a form post; InvoiceInfoCallback turns the reply into
        // a PayInfo and starts the payment.
        val price = postFee
        showDialog(canCancel = false)
        ApiEndpoints.apiService.postForm(
            "pay/v2/wechatPay",
            mapOf("orderNo" to orderNo, "body" to getString(R.string.app_name) + "发票邮费", "price" to "$price")
        )
            .applySchedulers()
            .subscribe(InvoiceInfoCallback(true, this, this))
    }

    /**
     * Alipay version of getWeChatPayInfo, sending postFee as both body and price together with a
     * subject built from the app name.
     */
    fun getAliPayInfo(orderNo: String) {
        val price = postFee
        val body = "$price"//需要支付的金额
        val subject = getString(R.string.app_name) + "发票邮费"//用于显示在支付宝侧的订单名称
        showDialog(canCancel = false)
        ApiEndpoints.apiService.postForm(
            "pay/v2/aliPay",
            mapOf("orderNo" to orderNo, "subject" to subject, "body" to body, "price" to "$price")
        )
            .applySchedulers()
            .subscribe(AlipayOrderSubscriber(true, this, this, this))
    }

    override fun onPaySuccess() {
        // orderId reaches the success screen under "id"; request code 10 brings its OK result back
        // to onActivityResult.
        startActivityForResult<InvoiceSuccessActivity>(10, "id" to orderId)
    }

    //选择支付类型
    fun changePayTypeUI(view: View) {
        // Selection compares each view with the tapped one by equality; checkState then keeps the
        // submit button in step.
        payTypeViews.forEach { it.isSelected = it == view }
        mInvoice.payType = "$payType"
        checkState()
    }

    /**
     * 邮箱验证
     */
    private fun isValidEmail(email: String?): Boolean {
        if (email.isNullOrEmpty()) return false
        val regEx1 =
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"
        val p = Pattern.compile(regEx1)
        val m = p.matcher(email)
        return m.matches()
    }

    override fun onDestroy() {
        // The pay listener is removed and the app unregistered before super.onDestroy runs.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }

    /**
     * Handles the wechatPay reply: a non-null JsonObject is mapped to PayInfo with Gson and passed
     * to PayUtil.weChatPay, while a null reply does nothing.
     */
    class InvoiceInfoCallback(
        private val toastEnabled: Boolean,
        private val view: BaseView,
        baseView: BaseView
    ) : RespSubscriber<JsonObject>(baseView) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let {
                val payInfo =
                    Gson().fromJson<PayInfo>(it, object : TypeToken<PayInfo>() {}.type)
                PayUtil.weChatPay(payInfo)
            }
        }

        /**
         * The toastEnabled flag is what RespSubscriber gets for showToast.
         */
        override fun showToast(): Boolean {
            return toastEnabled
        }

        /**
         * Only delegates to RespSubscriber.
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
