/*
 * Collects the cardholder name, ID number, card number and bank name, checks them, and posts them
 * to wallet/bindBank with the card number, ID number and name Base64-encoded. On success, the
 * subscriber marks the activity as bound, caches the card details in MMKV and opens
 * SetTradePwd2Activity with request code 0. When that screen returns RESULT_OK,
 * FinishSettingActivity opens and this screen finishes with RESULT_OK. The isBindBank flag is
 * shared by the activity, its listener and the subscriber, so a later tap skips a second bind.
 */
package com.soltafen.user.ui.user

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.highlight
import cn.kt.baselib.view.BaseView
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * 绑定银行卡
 */
class BindBankCardActivity : TitleActivity() {
    /**
     * Read lazily from the launching intent, with 0 when absent, and only forwarded to
     * FinishSettingActivity.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    private var isBindBank = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bank_card)
        setTitle(getString(R.string.str_user_bind_bank_card))
        findViewById<TextView>(R.id.tv_next).setOnClickListener(SubmitListener(this))
        changeUI()
    }

    /**
     * Only request code 0 with RESULT_OK moves forward; a cancelled trade-password screen leaves
     * the user here to try again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                0 -> {
                    // 交易密码已设置：显示设置完成
                    startActivity<FinishSettingActivity>("type" to type)
                    // RESULT_OK tells whoever launched this screen that binding and password setup
                    // both completed.
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Draws the step indicator: the trade-password dot and label go through highlight, line2 gets
     * color_b0b, and the bind-card dot and label are marked selected.
     */
    private fun changeUI() {
        highlight(findViewById<TextView>(R.id.tv_dot_trade_pwd))
        highlight(findViewById<TextView>(R.id.tv_set_trade_pwd))
        findViewById<View>(R.id.line2).backgroundColor = ContextCompat.getColor(this, R.color.color_b0b)
        findViewById<TextView>(R.id.tv_dot_bind_card).isSelected = true
        findViewById<TextView>(R.id.tv_bind_card).isSelected = true
    }

    /**
     * Checks fields in order (name, ID, card, bank name), and the first failure shows a toast and
     * stops the submit.
     */
    private class SubmitListener(val activity: BindBankCardActivity) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val name = activity.findViewById<EditText>(R.id.et_name).text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(activity, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
                return
            }
            val idCard = activity.findViewById<EditText>(R.id.et_id_card).text.toString().trim()
            if (idCard.isEmpty()) {
                Toast.makeText(activity, "身份证号不能为空", Toast.LENGTH_SHORT).show()
                return
            } else {
                // Only lengths 15 and 18 pass, so a 17-character entry is rejected.
                if (idCard.length != 15 && idCard.length != 18) {
                    Toast.makeText(activity, "身份证格式不正确", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            val bankCard = activity.findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
            if (bankCard.isEmpty()) {
                Toast.makeText(activity, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
                return
            } else {
                // Any card number of 16 or more characters passes, e.g. 19 digits, while 15 is
                // rejected.
                if (bankCard.length < 16) {
                    Toast.makeText(activity, "请输入正确银行卡号", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            val bankName = activity.findViewById<EditText>(R.id.et_bank_name).text.toString().trim()
            if (bankName.isEmpty()) {
                Toast.makeText(activity, "银行名称不能为空", Toast.LENGTH_SHORT).show()
                return
            } else {
                if (!bankName.contains("")) {
                    Toast.makeText(activity, "请输入正确的银行名称", Toast.LENGTH_SHORT).show()
                    return
                }
            }

            // After a successful bind, the fields are still checked, but the request is skipped
            // and the password step reopens.
            if (activity.isBindBank) {
                activity.startActivityForResult<SetTradePwd2Activity>(0)
                return
            }
            activity.showDialog()
            // 卡号、身份证号、姓名以 Base64 编码提交
            val cardNo = Base64.encodeToString(bankCard.toByteArray(), Base64.NO_WRAP)
            val encodedIdCard = Base64.encodeToString(idCard.toByteArray(), Base64.NO_WRAP)
            val ownerName = Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP)
            val paramsList = mapOf(
                "userId" to MMKV.defaultMMKV().decodeString("userId"),
                "bankName" to bankName,
                "cardNo" to cardNo,
                "idCard" to encodedIdCard,
                "ownerName" to ownerName
            )
            // The response goes to BindSubscriber, which receives the Base64 card number and owner
            // name for caching.
            ApiEndpoints.apiService.post("wallet/bindBank", paramsList.toRequestBody())
                .applySchedulers()
                .subscribe(
                    BindSubscriber(
                        true, activity,
                        activity, this, cardNo,
                        bankName, ownerName,
                        name, idCard, bankCard
                    )
                )
        }

        private class BindSubscriber(
            val toastEnabled: Boolean,
            val baseView: BaseView,
            view: BaseView?,
            val submitListener: SubmitListener,
            val encodeBase64: String,
            private val bankName: String,
            private val cardUserName: String,
            private val name: String,
            private val idCard: String,
            private val bankCard: String
        ) :
            RespSubscriber<JsonObject>(view) {
            override fun onSuccess(resp: JsonObject?, msg: String?) {
                // The flag is set before navigation so that returning here without finishing does
                // not bind the card again.
                submitListener.activity.isBindBank = true
                // The cache holds the Base64 card number and owner name, not the raw input.
                MMKV.defaultMMKV().encode("bankCard", encodeBase64)
                MMKV.defaultMMKV().encode("bankName", bankName)
                MMKV.defaultMMKV().encode("bankCardUserName", cardUserName)
                submitListener.activity.startActivityForResult<SetTradePwd2Activity>(0)
            }

            /**
             * Returns the flag passed in, which is true for this submit.
             */
            override fun showToast() = toastEnabled


            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        }
    }


}
