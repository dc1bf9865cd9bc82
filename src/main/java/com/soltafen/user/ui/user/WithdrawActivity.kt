/*
 * Lets the user withdraw part of a balance that the launching intent passes in. Each text change
 * checks the typed amount against that balance, and the submit button is enabled only for a
 * parseable amount not above it. A click posts the amount, with a user id read from MMKV, to the
 * wallet endpoint. WithdrawSubscriber then either opens the success screen and closes this one, or
 * shows a failure toast.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatMoney
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.dialog.PayPwdDialogFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_withdraw.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

class WithdrawActivity : BaseActivity() {

    /**
     * Read from the default MMKV store on first use, which is the first submit; it is null if no
     * id was stored under that key.
     */
    private val userId: String? by lazy {
        val mmkv = MMKV.defaultMMKV()
        mmkv.decodeString("userId")
    }

    private var balanceMoney = 0.00

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        // Without the extra the balance is 0.0, so every positive amount is rejected below.
        balanceMoney = intent.getDoubleExtra("balanceMoney", 0.00)
        img_back.setOnClickListener {
            finish()
        }
        tv_balance.text = balanceMoney.formatMoney().toString()
        // The button stays disabled until the watcher sees an amount it accepts.
        tv_recharge.isEnabled = false
        tv_recharge.setOnClickListener {
            withdrawMoney()
        }
        et_money.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val money = s.toString()
                // Empty text, or a lone decimal point, is not an amount yet.
                if (money.toDoubleOrNull() == null) {
                    tv_recharge.isEnabled = false
                } else {
                    // With a balance of 50.00, typing "60" shows the toast and clears the field,
                    // while "50" enables the button.
                    if (money.toDouble() > balanceMoney) {
                        Toast.makeText(this@WithdrawActivity, "无效金额", Toast.LENGTH_SHORT).show()
                        // Clearing the field fires onTextChanged again with empty text, which
                        // takes the null branch and keeps the button disabled.
                        et_money.setText("")
                        tv_recharge.isEnabled = false
                    } else {
                        tv_recharge.isEnabled = true
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
        })
    }

    class WithdrawSubscriber(flag: Boolean, baseView: BaseView, view: BaseView, private val activity: WithdrawActivity) : RespSubscriber<JsonObject>(view) {

        /**
         * The flag is what this subscriber reports through showToast().
         */
        private var showToast = flag

        override fun showToast() = showToast

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            // The response body is ignored; only success matters here.
            activity.startActivity<WithdrawSuccessActivity>()
            activity.finish()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            Toast.makeText(activity, "提现失败", Toast.LENGTH_SHORT).show()
        }

    }

    private fun showPayPwdDialog(money: String) {
        val fragment = PayPwdDialogFragment().withArguments("money" to money)
        fragment.setCallback { _, _ -> }
        fragment.show(supportFragmentManager, "ppd")
    }


    private fun withdrawMoney() {
        // The raw field text is sent, as the watcher has already accepted it as a number within
        // the balance.
        val money = et_money.text.toString()
        ApiEndpoints.apiService.post("wallet/balanceWithdraw", hashMapOf("userId" to userId, "moeny" to money).toRequestBody())
            .applySchedulers()
            .subscribe(WithdrawSubscriber(true, this, this, this))
    }

}
