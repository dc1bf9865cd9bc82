/*
 * Collects a card holder's name, ID number, bank card number and bank name, checks them locally,
 * and posts them to the wallet/bindBank endpoint. The name, ID number and card number are
 * Base64-encoded before sending, while the bank name is sent as typed. BindBankSubscriber handles
 * the reply. On success it writes the encoded card number, the bank name and the encoded holder
 * name to MMKV, returns RESULT_OK to the caller and closes the screen.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_change_bank_card.*
import cn.kt.baselib.utils.applySchedulers

class ChangeBankCardActivity : TitleActivity() {
    /**
     * Read from the default MMKV store under "userId" on first use. Its only use is building the
     * request, so the read happens on the first tap that passes validation, not when the activity
     * is created.
     */
    private val userId by lazy { UserIdSupplier.loadUserId() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_bank_card)
        setTitle("更换银行卡")
        tv_next.setOnClickListener { changeCard() }
    }

    /**
     * The checks run in order and stop at the first failure with a toast, so each tap shows at
     * most one message. Nothing is sent and no dialog is shown until every check passes.
     */
    private fun changeCard() {
        val name = et_name.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val idcard = et_id_card.text.toString().trim()
        if (idcard.isEmpty()) {
            Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Only lengths 15 and 18 are accepted and characters are not checked. So 17 digits
        // followed by X passes, while 16 digits fails.
        if (idcard.length != 15 && idcard.length != 18) {
            Toast.makeText(this, "身份证格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        val bankCard = et_bank_card.text.toString().trim()
        if (bankCard.isEmpty()) {
            Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // This is only a lower bound: 16 or 19 digits pass and 15 fails. No upper limit or
        // digit-only check is applied.
        if (bankCard.length < 16) {
            Toast.makeText(this, "请输入正确银行卡号", Toast.LENGTH_SHORT).show()
            return
        }
        val bankName = et_bank_name.text.toString().trim()
        if (bankName.isEmpty()) {
            Toast.makeText(this, "银行名称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // NO_WRAP keeps each encoded value on one line, so no line breaks end up inside the
        // request field values.
        val encodeBankCard = Base64.encodeToString(bankCard.toByteArray(), Base64.NO_WRAP)
        val encodeIdCard = Base64.encodeToString(idcard.toByteArray(), Base64.NO_WRAP)
        val encodeBankCardUserName = Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP)
        showDialog()
        val params: MutableMap<String, Any> = HashMap()
        params["userId"] = userId
        params["bankName"] = bankName
        params["cardNo"] = encodeBankCard
        params["idCard"] = encodeIdCard
        params["ownerName"] = encodeBankCardUserName
        val flowable = ApiEndpoints.apiService
            .post("wallet/bindBank", params.toRequestBody())

        // The same activity is passed as both BaseView arguments and as the activity to finish.
        // The encoded values are handed over so that the success path stores exactly what was
        // sent.
        flowable.applySchedulers()
            .subscribe(
                BindBankSubscriber(
                    true,
                    this,
                    this,
                    this,
                    encodeBankCard,
                    bankName,
                    encodeBankCardUserName
                )
            )
    }

    private class BindBankSubscriber(
        private val isShowToast: Boolean,
        view: BaseView,
        baseView: BaseView,
        private val activity: ChangeBankCardActivity,
        private val bankCard: String,
        private val bankName: String,
        private val bankCardUserName: String
    ) : RespSubscriber<JsonObject>(baseView) {

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * The ID card number is not stored. The card number and holder name are saved in Base64
         * form while the bank name is saved plain, so anything reading these keys must decode the
         * first two.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            val mmkv = MMKV.defaultMMKV()
            mmkv.encode("bankCard", bankCard)
            mmkv.encode("bankName", bankName)
            mmkv.encode("bankCardUserName", bankCardUserName)

            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        /**
         * Returns the flag given at construction, and changeCard always passes true.
         */
        override fun showToast(): Boolean = isShowToast
    }

    private object UserIdSupplier {
        fun loadUserId() = MMKV.defaultMMKV().decodeString("userId")
    }
}
