/*
 * Shows the end-of-trip screen for one Order: a payment panel while the order still owes money,
 * otherwise a driver rating panel that turns read-only once an evaluation exists.
 * onFirstVisibleToUser wires every click, selects WeChat as the default pay method and then calls
 * refreshUI, which picks the panel from order.state and order.userEvaluation. Balance payment runs
 * through a wallet query, a trade password check, a password dialog and then balancePay; WeChat
 * and Alipay instead fetch payment parameters from the server and hand them to PayUtil. Payment
 * results come back through the PayListener callback onPaySuccess. balanceMoney, payType and
 * setPayPwd carry state between these steps, and the Order is changed in place after rating or
 * paying so that refreshUI can redraw from it.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpannableBuilder
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.encrypt
import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.show
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.interfaces.PayListener
import com.soltafen.user.models.EvaluateOption
import com.soltafen.user.models.Order
import com.soltafen.user.models.PayInfo
import com.soltafen.user.models.UserEvaluate
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.PayUtil
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.common.adapter.EvaluateAdapter
import com.soltafen.user.ui.express_car.OrderPriceDetailActivity
import com.soltafen.user.ui.order.EvaluateContentExtractor
import com.soltafen.user.ui.special_car.SPOrderPriceDetailActivity
import com.soltafen.user.ui.taxi.TCOrderPriceDetailActivity
import com.soltafen.user.ui.user.BuyDeductionActivity
import com.soltafen.user.ui.user.SetTradePwd2Activity
import com.soltafen.user.ui.user.ValidPhoneActivity
import com.soltafen.user.ui.user.dialog.PayPwdDialogFragment
import com.velrero.user.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class TripFinishedFragment : BaseFragment(), PayListener {

    /**
     * Read lazily from the "data" argument, so a missing argument makes the cast fail on first
     * use. This same instance is changed in place by submit and onPaySuccess.
     */
    private val order by lazy { arguments?.getSerializable("data") as Order }
    /**
     * Lazy because requireView only works once the view exists. changePayTypeUI compares the
     * clicked view against these three, in balance, WeChat, Alipay order.
     */
    private val payTypeViews by lazy {
        arrayOf(
            requireView().findViewById<TextView>(R.id.tv_balance_pay),
            requireView().findViewById<TextView>(R.id.tv_wechat),
            requireView().findViewById<TextView>(R.id.tv_alipay)
        )
    }
    /**
     * Shared by reference with EvaluateAdapter. getDefaultData and getEvaluateData clear and
     * refill it in place, so the adapter only needs notifyDataSetChanged and never a new list.
     */
    private val mEvaluateOptions = arrayListOf<EvaluateOption>()
    /**
     * Filled from the last wallet/home response and 0.0 until then, so canUseBalance is false for
     * any positive amount before that answer arrives.
     */
    private var balanceMoney = 0.0
    /**
     * -1 means none chosen, 0 balance, 1 WeChat, 2 Alipay; pay() dispatches on this value.
     */
    private var payType = -1
    /**
     * Non-empty once a trade password is known to exist, either from the payPwd field of
     * wallet/home or set to "1" after the setup screen returns OK. While it is empty, pay() asks
     * the server first.
     */
    private var setPayPwd: String = ""

    override fun contentViewId() = R.layout.fragment_trip_finished

    override fun onFirstVisibleToUser() {
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).setHasFixedSize(true)
        // Flexbox wraps the tag chips across lines instead of using a single column.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = FlexboxLayoutManager(context)
        val adapter = EvaluateAdapter(mEvaluateOptions)
        adapter.setOnItemClickListener { _, position ->
            // an evaluation already submitted can no longer be changed
            order.userEvaluation?.run { return@setOnItemClickListener }
            // Only toggles the flag; submit later collects every option whose flag is set.
            mEvaluateOptions[position].isSelected = !mEvaluateOptions[position].isSelected
            adapter.notifyDataSetChanged()
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter

        // Registered here and undone in onDestroy, which removes the listener and unregisters the
        // app.
        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")
        PayUtil.addPayListener(this)

        // A rating of 1 or more shows the tag area and rebuilds the tags for that score. For
        // example, moving from 5 to 3 swaps the praise tags for complaint tags, and any earlier
        // selection is lost because getDefaultData recreates the options.
        requireView().findViewById<RatingBar>(R.id.rb_score).setOnRatingBarChangeListener { _, rating, _ ->
            if (rating >= 1) {
                requireView().findViewById<LinearLayout>(R.id.ll_evaluate).show()
                getDefaultData(rating)
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_evaluate).hide()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_balance_pay).setOnClickListener {
            // When the balance is below the amount owed, a toast is shown and payType keeps its
            // previous value.
            if (canUseBalance()) {
                payType = 0
                changePayTypeUI(it)
            } else {
                Toast.makeText(requireActivity(), "余额不足，请先充值或使用其他支付方式", Toast.LENGTH_SHORT).show()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_wechat).setOnClickListener {
            payType = 1
            changePayTypeUI(it)
        }
        requireView().findViewById<TextView>(R.id.tv_alipay).setOnClickListener {
            payType = 2
            changePayTypeUI(it)
        }
        requireView().findViewById<TextView>(R.id.tv_charge_balance).setOnClickListener {
            // Request code 2; onActivityResult fetches the wallet again on RESULT_OK so the new
            // balance can pay.
            startActivityForResult<BuyDeductionActivity>(2)
        }
        requireView().findViewById<TextView>(R.id.tv_price_detail).setOnClickListener {
            // fare screen of the order's module: 3 taxi, 4 special car, else express
            val fares = when (order.serviceModuleId) {
                3 -> TCOrderPriceDetailActivity::class.java
                4 -> SPOrderPriceDetailActivity::class.java
                else -> OrderPriceDetailActivity::class.java
            }
            // The whole order goes to the fare screen as the "data" extra.
            startActivity(Intent(requireActivity(), fares).putExtra("data", order))
        }
        requireView().findViewById<TextView>(R.id.tv_pay).setOnClickListener {
            pay()
        }
        requireView().findViewById<TextView>(R.id.tv_submit).setOnClickListener { submit() }

        // Only the first 4 characters, the title before the line break, get the colour; the Alipay
        // title below colours its first 5.
        requireView().findViewById<TextView>(R.id.tv_wechat).text = SpannableBuilder("微信支付\n使用微信安全支付")
            .color(context!!, 0, 4, R.color.routing_preference_text_selector_night)
            .build()
        requireView().findViewById<TextView>(R.id.tv_alipay).text = SpannableBuilder("支付宝支付\n使用支付宝安全支付")
            .color(context!!, 0, 5, R.color.routing_preference_text_selector_night)
            .build()
        // The price block sits 250 dp down when the order has a mark and 220 dp when it has none.
        // onSheetChange recomputes this later.
        var topMargin = 0
        val params = requireView().findViewById<LinearLayout>(R.id.ll_price).layoutParams
        if (!order.mark.isNullOrEmpty()) {
            topMargin += requireActivity().dip(250)
        } else {
            topMargin += requireActivity().dip(220)
        }
        // Only MarginLayoutParams carry topMargin; for any other type the params are assigned back
        // unchanged. Reassigning them is what requests the new layout.
        if (params is ViewGroup.MarginLayoutParams) {
            params.topMargin = topMargin
        }
        requireView().findViewById<LinearLayout>(R.id.ll_price).layoutParams = params
        // WeChat is selected before the wallet answer arrives; getWalletInfo switches to balance
        // if the balance covers the amount.
        payType = 1
        changePayTypeUI(requireView().findViewById<TextView>(R.id.tv_wechat))
        // Runs last, after all listeners exist, because it may set the rating, which fires the
        // rating listener, and it may start network calls.
        refreshUI()
    }

    private fun refreshUI() {
        // Every optional part is hidden first, so repeated calls after rating or paying start from
        // the same baseline.
        requireView().findViewById<LinearLayout>(R.id.ll_evaluate).hide()
        requireView().findViewById<TextView>(R.id.tv_submit).hide()
        requireView().findViewById<RelativeLayout>(R.id.rl_pay).hide()
        requireView().findViewById<TextView>(R.id.tv_need_pay_text).hide()
        requireView().findViewById<TextView>(R.id.tv_cancel_detail).hide()
        requireView().findViewById<TextView>(R.id.tv_price_detail).show()

        // states 8 and 15 still await payment, 15 being the cancellation fee
        if (order.state == 8 || order.state == 15) {
            if (order.state == 15) {
                // The cancellation detail link takes the place of the price detail link; invisible
                // keeps its space in the layout.
                requireView().findViewById<TextView>(R.id.tv_cancel_detail).show()
                requireView().findViewById<TextView>(R.id.tv_price_detail).invisible()
            }
            requireView().findViewById<TextView>(R.id.tv_state).text = "选择支付方式"
            requireView().findViewById<RatingBar>(R.id.rb_score).hide()
            requireView().findViewById<RelativeLayout>(R.id.rl_pay).show()
            requireView().findViewById<TextView>(R.id.tv_need_pay_text).show()
            // The wallet is fetched only in the payment states, where balance payment is offered.
            getWalletInfo()
        } else {
            requireView().findViewById<RatingBar>(R.id.rb_score).show()
            // An evaluation exists, so the panel becomes read-only: the stars turn into an
            // indicator and the edit box gives way to tv_content.
            order.userEvaluation?.run {
                requireView().findViewById<LinearLayout>(R.id.ll_evaluate).show()
                requireView().findViewById<TextView>(R.id.tv_state).text = "匿名评价司机"
                requireView().findViewById<RatingBar>(R.id.rb_score).setIsIndicator(true)
                requireView().findViewById<EditText>(R.id.et_content).isEnabled = false
                requireView().findViewById<EditText>(R.id.et_content).invisible()
                requireView().findViewById<TextView>(R.id.tv_content).text = order.userEvaluation?.detail
                // A missing score shows as 0 stars.
                requireView().findViewById<RatingBar>(R.id.rb_score).rating = order.userEvaluation?.serviceScore ?: 0f
                if (order.userEvaluation?.detail.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tv_content).hide()
                } else {
                    requireView().findViewById<TextView>(R.id.tv_content).show()
                }
                // Called after the rating is set, because setting the rating can fire the change
                // listener, which refills the list with default tags; this call then replaces them
                // with the saved tags.
                getEvaluateData()
            } ?: run {
                requireView().findViewById<TextView>(R.id.tv_state).text = "匿名评价司机"
                requireView().findViewById<TextView>(R.id.tv_submit).show()
                requireView().findViewById<RatingBar>(R.id.rb_score).setIsIndicator(false)
                requireView().findViewById<EditText>(R.id.et_content).isEnabled = true
                requireView().findViewById<TextView>(R.id.tv_content).hide()
                getDefaultData(5f)
            }
        }
        // Shows the cancellation fee in state 15 and the fare otherwise. showPayPwdDialog,
        // balancePay and both third-party pay requests choose the amount the same way.
        requireView().findViewById<TextView>(R.id.tv_price).text =
            if (order.state == 15) {
                order.cancelMoney.formatMoney()
            } else {
                order.payMoney.formatMoney()
            }
    }

    private fun getWalletInfo() {
        // The user id is read from the default MMKV store under "userId" and sent as "id".
        val params = mapOf("id" to MMKV.defaultMMKV().decodeString("userId"))
        ApiEndpoints.apiService.post("wallet/home", params.toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    resp?.run {
                        balanceMoney = this.optDouble("balanceMoney")
                        requireView().findViewById<TextView>(R.id.tv_balance_money).text = "当前余额:¥" + balanceMoney.formatMoney()
                        // When the balance covers the amount, balance becomes the selection and
                        // the top-up link and low-balance notice are hidden. Otherwise both are
                        // shown and payType stays as it was, WeChat by default.
                        if (canUseBalance()) {
                            payType = 0
                            changePayTypeUI(requireView().findViewById<TextView>(R.id.tv_balance_pay))
                            requireView().findViewById<TextView>(R.id.tv_charge_balance).hide()
                            requireView().findViewById<TextView>(R.id.tv_balance_low).hide()
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_charge_balance).show()
                            requireView().findViewById<TextView>(R.id.tv_balance_low).show()
                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast(): Boolean = true
            })
    }

    /**
     * Scores below 4 get six complaint tags and scores of 4 or more get four praise tags; for
     * example, 3.5 yields the complaint set. Earlier selections are dropped.
     */
    private fun getDefaultData(rating: Float) {
        mEvaluateOptions.clear()
        if (rating < 4f) {
            mEvaluateOptions.add(EvaluateOption("导航绕路（堵车）"))
            mEvaluateOptions.add(EvaluateOption("道路不熟"))
            mEvaluateOptions.add(EvaluateOption("服务态度恶劣"))
            mEvaluateOptions.add(EvaluateOption("未提醒系安全带"))
            mEvaluateOptions.add(EvaluateOption("有吸烟"))
            mEvaluateOptions.add(EvaluateOption("没有穿工装"))
        } else {
            mEvaluateOptions.add(EvaluateOption("车内整洁"))
            mEvaluateOptions.add(EvaluateOption("活地图路准"))
            mEvaluateOptions.add(EvaluateOption("驾驶平稳"))
            mEvaluateOptions.add(EvaluateOption("态度好服务棒"))
        }
        // The ?. skips the notification when no adapter is attached yet.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * The host calls this when its sheet changes. Type 1 uses 96 dp, any other type uses 250 or
     * 220 dp depending on the mark, and 36 dp is added in every case. For example, type 1 gives
     * 132 dp and type 0 with a mark gives 286 dp.
     */
    fun onSheetChange(type: Int) {
        val params = requireView().findViewById<LinearLayout>(R.id.ll_price).layoutParams
        var topMargin = if (type == 1) {
            requireActivity().dip(96)
        } else if (!order.mark.isNullOrEmpty()) {
            requireActivity().dip(250)
        } else {
            requireActivity().dip(220)
        }
        topMargin += requireActivity().dip(36)
        if (params is ViewGroup.MarginLayoutParams) {
            params.topMargin = topMargin
        }
        requireView().findViewById<LinearLayout>(R.id.ll_price).layoutParams = params
    }

    private fun canUseBalance(): Boolean {
        // The amount owed is the fare in state 8 and the cancellation fee in state 15, with null
        // treated as 0.0. In any other state it is 0.0, so any non-negative balance passes. For
        // example, a balance of 20.0 against a fare of 25.5 returns false.
        val price = when (order.state) {
            8 -> order.payMoney ?: 0.0
            15 -> order.cancelMoney ?: 0.0
            else -> 0.0
        }
        return balanceMoney >= price
    }

    private fun getEvaluateData() {
        mEvaluateOptions.clear()
        // The saved tags are one "|"-joined string, the same form submit sends. Empty pieces are
        // skipped, so "A||B|" gives two tags.
        order.userEvaluation?.templateContent?.run {
            this.split("|").forEach { content ->
                if (content.isNotEmpty()) {
                    mEvaluateOptions.add(EvaluateOption(content))
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
        // The tag list is hidden entirely when there are no saved tags.
        if (mEvaluateOptions.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.mRecyclerView).hide()
        } else {
            requireView().findViewById<RecyclerView>(R.id.mRecyclerView).show()
        }
    }

    private fun showPayPwdDialog() {
        val money: Double = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }
        val fragment = PayPwdDialogFragment()
        // The amount travels as a string under "money", with a label under "msg".
        fragment.withArguments(
            "money" to money.toString(),
            "msg" to "支付金额"
        )
        // Only callback type 1 triggers payment, and its data is taken as the entered password;
        // other types are ignored.
        fragment.setCallback { type, data ->
            if (type == 1) {
                balancePay(data.toString())
            }
        }
        fragment.show(childFragmentManager, "ppd")
    }

    /**
     * Request 5, the trade password setup, marks the password as set on success; request 2, the
     * top-up, fetches the wallet again so the new balance shows and can pay.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // a trade password has just been set
            if (requestCode == 5) {
                setPayPwd = "1"
            }
            if (requestCode == 2) {
                getWalletInfo()
            }
        }
    }

    private fun pay() {
        when (payType) {
            -1 -> {
                Toast.makeText(requireActivity(), "请选择支付方式", Toast.LENGTH_SHORT).show()
            }
            0 -> {
                // A known password goes straight to the dialog; otherwise the server is asked
                // first.
                if (setPayPwd.isNotEmpty()) {
                    showPayPwdDialog()
                } else {
                    checkPayPwd()
                }
            }
            1 -> {
                // The return exits pay() without requesting any payment data.
                if (!PayUtil.checkSupportWeChat(context!!)) {
                    Toast.makeText(requireActivity(), "请先安装微信再支付", Toast.LENGTH_SHORT).show()
                    return
                }
                getWeChatPayInfo()
            }
            2 -> {
                if (!PayUtil.checkAliPayState(context!!)) {
                    Toast.makeText(requireActivity(), "请先安装支付宝再支付", Toast.LENGTH_SHORT).show()
                    return
                }
                getAliPayInfo()
            }
        }
    }

    /**
     * Shows a non-cancellable progress dialog while wallet/home is queried for payPwd. An empty
     * value opens password setup as request 5. After setup returns OK, setPayPwd becomes "1", but
     * the user must tap pay again to see the dialog.
     */
    private fun checkPayPwd() {
        showDialog(canCancel = false)
        val params = mapOf("id" to MMKV.defaultMMKV().decodeString("userId"))
        ApiEndpoints.apiService.post("wallet/home", params.toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    resp?.run {
                        setPayPwd = this.optString("payPwd")
                        if (setPayPwd.isNotEmpty()) {
                            showPayPwdDialog()
                        } else {
                            startActivityForResult<SetTradePwd2Activity>(5)
                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast(): Boolean = true
            })
    }

    private fun submit() {
        val evaluateContent = requireView().findViewById<EditText>(R.id.et_content).text.toString().trim()
        val selectedOption = mEvaluateOptions.filter {
            it.isSelected
        }
        val score = requireView().findViewById<RatingBar>(R.id.rb_score).rating
        // Both checks run before any request: a score of 0 is refused, and so is a submission with
        // neither a selected tag nor text.
        if (score == 0f) {
            Toast.makeText(requireActivity(), "请先给此次服务打分", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedOption.isEmpty() && evaluateContent.isEmpty()) {
            Toast.makeText(requireActivity(), "评价内容不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // moduleId is always sent as the constant "2". "detail" and "templateContent" are added
        // only when they have content.
        val params = mutableMapOf(
            "userId" to MMKV.defaultMMKV().decodeString("userId"),
            "driverId" to (order.driverId ?: ""),
            "orderId" to (order.orderId ?: ""),
            "serviceScore" to score.toString(),
            "moduleId" to "2"
        )
        if (evaluateContent.isNotEmpty()) {
            params["detail"] = evaluateContent
        }
        if (selectedOption.isNotEmpty()) {
            // Selected tags are mapped through EvaluateContentExtractor and joined with "|", the
            // separator getEvaluateData splits on; two tags give "A|B".
            params["templateContent"] = selectedOption.joinToString(separator = "|", transform = EvaluateContentExtractor)
        }
        showDialog()
        ApiEndpoints.apiService.post("evaluationComplaint/evaluation", params.toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                // The response body is not read. A local UserEvaluate is built from the values
                // sent and attached to the order, so refreshUI switches to the read-only view
                // without fetching the order again.
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(requireActivity(), "评价成功", Toast.LENGTH_SHORT).show()
                    val evaluate = UserEvaluate(score)
                    if (selectedOption.isNotEmpty()) {
                        evaluate.templateContent = params["templateContent"]
                    }
                    // The text is stored even when empty; refreshUI then hides tv_content.
                    evaluate.detail = evaluateContent
                    order.userEvaluation = evaluate
                    refreshUI()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast(): Boolean = true
            })
    }

    private fun changePayTypeUI(view: View) {
        payTypeViews.forEach {
            // Compares against the passed view, so exactly one of the three ends up selected when
            // one of them is passed.
            it.isSelected = (it == view)
        }
    }

    private fun balancePay(pwd: String) {
        val money: Double = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }
        // A null order number is sent as an empty string.
        val orderNo = order.orderNo ?: ""
        val params = mapOf(
            "orderNo" to orderNo,
            "payMoney" to money.toString(),
            "payPwd" to pwd.encrypt()
        )
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post("ec/userOrder/payOrderBalance", params.toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<String>(this) {
                override fun onSuccess(resp: String?, msg: String?) {
                    // Calls the same callback that PayUtil uses for third-party payments, so all
                    // channels update the screen the same way.
                    onPaySuccess()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    // A wrong password (code 2, or code 1 with the wrong-password message) opens a
                    // dialog. The left choice reopens the password dialog, and the right choice
                    // starts phone validation as request 3 with type 3.
                    if (code == 2 || (code == 1 && msg.contains("支付密码错误"))) {
                        val fragment = ConfirmDialogFragment()
                        fragment.withArguments(
                            "msg" to "交易密码错误，请重试",
                            "left" to "重试",
                            "right" to "忘记密码"
                        )
                        fragment.setCallback { type, _ ->
                            if (type == 0) {
                                showPayPwdDialog()
                            } else {
                                startActivityForResult<ValidPhoneActivity>(3, "type" to 3)
                            }
                        }
                        fragment.show(childFragmentManager, "cd")
                    }
                }

                override fun showToast(): Boolean = true
            })
    }

    private fun getWeChatPayInfo() {
        val money: Double = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }
        val orderNo = order.orderNo ?: ""
        val body = getString(R.string.app_name) + "乘车费用"
        val params = mapOf(
            "orderNo" to orderNo,
            "body" to body,
            "price" to money.toString()
        )
        showDialog(canCancel = false)
        // Sent as a form post. The JSON answer is parsed into PayInfo and handed to
        // PayUtil.weChatPay, and success later arrives through onPaySuccess.
        ApiEndpoints.apiService.postForm("pay/v2/wechatPay", params)
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    resp?.run {
                        val payInfo: PayInfo = Gson().fromJson<PayInfo>(this, object : TypeToken<PayInfo>() {}.type)
                        PayUtil.weChatPay(payInfo)
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast(): Boolean = true
            })
    }

    private fun getAliPayInfo() {
        val money: Double = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }
        val orderNo = order.orderNo ?: ""
        // Unlike subject, the Alipay body also ends with the amount; for 12.5 it ends in "12.5".
        val body = getString(R.string.app_name) + "乘车费用" + money
        val subject = getString(R.string.app_name) + "乘车费用"
        val params = mapOf(
            "orderNo" to orderNo,
            "subject" to subject,
            "body" to body,
            "price" to money.toString()
        )
        showDialog(canCancel = false)
        ApiEndpoints.apiService.postForm("pay/v2/aliPay", params)
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    resp?.run {
                        // Only the "orderInfo" string of the answer is passed to PayUtil.aliPay.
                        PayUtil.aliPay(context!!, this.optString("orderInfo"))
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast(): Boolean = true
            })
    }

    override fun onPaySuccess() {
        // A paid cancellation fee in state 15 leaves the screen unchanged here; only fare payments
        // move on to the rating view.
        if (order.state != 15) {
            // the fare is paid, the order moves on to state 9
            order.state = 9
            refreshUI()
            // The host is told about the new state only when it is an OrderDetailActivity.
            if (activity is OrderDetailActivity) {
                (activity as OrderDetailActivity).refreshState(order.state)
            }
        }
    }

    override fun onDestroy() {
        // Removing the listener before super ends payment callbacks into this fragment, balancing
        // the registration in onFirstVisibleToUser.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }
}
