/*
 * Runs the screen that binds a bank card. The holder's name and ID number come in through the
 * intent and are shown read-only. The user types the card number, the reserved phone number and an
 * SMS code. Tapping tv_sends validates the fields and posts to wallet/bindBankSendSmsCode; on
 * success SendSmsSubscriber stores corpSerno and smsSendNo, disables the button and starts a
 * 60-second countdown. Tapping tv_next validates again and posts wallet/bindBank with those two
 * stored values and the typed code, and a successful reply closes the screen.
 */
package com.soltafen.user.ui.user.wallet

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Base64
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_bind_bank.*
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.isPhone
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.optJsonObject

class BindBankActivity : TitleActivity() {
    /**
     * Filled from the intent in onCreate; the edit fields showing these values are disabled, so
     * the intent values are the ones sent.
     */
    private var idCard = ""
    private var ownerName = ""
    /**
     * corpSerno and smsSendNo start empty and are set only in SendSmsSubscriber.onSuccess, so the
     * bind request carries whatever the last successful send returned.
     */
    private var corpSerno = ""
    private var smsSendNo = ""

    /**
     * Read from the default MMKV store on first access, which happens when the first request body
     * is built.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    /**
     * Drives the resend button: each tick shows the remaining seconds, and the finish callback
     * restores the resend label and re-enables the button.
     */
    inner class SmsCountDownTimer internal constructor(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {

            // Integer division truncates, so 59,400 ms left shows as 59.
            tv_sends.text = String.format("%s", millisUntilFinished / 1000)

        }

        override fun onFinish() {
            tv_sends.text = "重发验证码"
            tv_sends.isEnabled = true
        }
    }

    /**
     * A single timer runs for 60,000 ms with a tick every 1,000 ms. It is started only after a
     * successful send.
     */
    private val countDownTimer: BindBankActivity.SmsCountDownTimer = SmsCountDownTimer(60000, 1000)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bank)
        this.setTitle(this.getString(R.string.str_user_bind_bank_card))
        idCard = this.intent.getStringExtra("id_card")
        ownerName = intent.getStringExtra("owner_name")
        et_user_name.setText(ownerName)
        et_user_name.isEnabled = false
        et_ids_card.setText(idCard)
        et_ids_card.isEnabled = false

        // The SMS must be requested before binding, because that reply supplies corpSerno and
        // smsSendNo.
        tv_sends.setOnClickListener {
            sendSms()
        }

        tv_next.setOnClickListener {
            val userName = et_user_name.text.toString()
            if (userName.isEmpty()) {
                val toast = Toast.makeText(this, "用户名称不能为空", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            val idsCard = et_ids_card.text.toString()
            if (idsCard.isEmpty()) {
                val toast = Toast.makeText(this, "身份证号码不能为空", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }


            // Only the length is checked, so an 18-character ID passes and a 17-character one is
            // rejected; sendSms does not run this check.
            if (!(idsCard.length == 15 || idsCard.length == 18)) {
                val toast = Toast.makeText(this, "身份证格式不正确", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            val bankCard = et_bank_card.text.toString()
            if (bankCard.isEmpty()) {
                val toast = Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            // Sets only a lower bound: a 16-character card number passes and a 15-character one
            // fails.
            if (bankCard.length < 16) {
                val toast = Toast.makeText(this, "请输入正确银行卡号", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            val phone = et_phone.text.toString()
            if (phone.isEmpty()) {
                val toast = Toast.makeText(this, "开户行预留手机号不能为空", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            if (!phone.isPhone()) {
                val toast =
                    Toast.makeText(this, "开户行预留手机号格式不正确", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            val smsCode = et_user_codes.text.toString()
            if (smsCode.isEmpty()) {
                val toast = Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            showDialog()
            // The encoded values are computed but not sent
            Base64.encodeToString(bankCard.toByteArray(), Base64.NO_WRAP)
            Base64.encodeToString(idsCard.toByteArray(), Base64.NO_WRAP)
            Base64.encodeToString(userName.toByteArray(), Base64.NO_WRAP)


            // Reuses the same card, ID, name and phone fields as the SMS request, adds the typed
            // code as scode, and sends the phone under mobileNo rather than mobile.
            val bindFlowable =
                ApiEndpoints.apiService.post("wallet/bindBank",
                    mapOf(
                        "userId" to userId,
                        "bankName" to "",
                        "cardNo" to bankCard,
                        "idCard" to idsCard,
                        "ownerName" to userName,
                        "corpSerno" to corpSerno,
                        "scode" to smsCode,
                        "smsSendNo" to smsSendNo,
                        "mobileNo" to phone
                    ).toRequestBody()
                )
            bindFlowable.applySchedulers().subscribe(BindSubscriber(true))
        }
    }

    /**
     * Runs the same emptiness and phone-format checks as the bind button, but skips the ID-length
     * and card-length rules, so an SMS can be requested for values that binding later rejects.
     */
    private fun sendSms() {

        val userName = et_user_name.text.toString()
        if (userName.isEmpty()) {
            val toast = Toast.makeText(this, "用户名称不能为空", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        val idsCard = et_ids_card.text.toString()
        if (idsCard.isEmpty()) {
            val toast = Toast.makeText(this, "身份证号码不能为空", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        val bankCard = et_bank_card.text.toString()
        if (bankCard.isEmpty()) {
            val toast = Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            val toast = Toast.makeText(this, "开户行预留手机号不能为空", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        if (!phone.isPhone()) {
            val toast = Toast.makeText(this, "开户行预留手机号格式不正确", Toast.LENGTH_SHORT)
            toast.show()
            return
        }


        showDialog()


        // The bank name is always sent empty here and in the bind request.
        val sendSmsFlowable =
            ApiEndpoints.apiService.post("wallet/bindBankSendSmsCode",
                mapOf(
                    "bankName" to "",
                    "cardNo" to bankCard,
                    "idCard" to idsCard,
                    "mobile" to phone,
                    "ownerName" to userName,
                    "userId" to userId
                ).toRequestBody()
            )

        sendSmsFlowable.applySchedulers().subscribe(SendSmsSubscriber(true))
    }

    /**
     * Cancels the timer so its callbacks no longer write to tv_sends after the screen is
     * destroyed.
     */
    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }

    /**
     * Handles the bind reply; showToastFlag is what it returns from showToast to the base
     * subscriber.
     */
    inner class BindSubscriber(private val showToastFlag: Boolean) :
        RespSubscriber<JsonObject>(this@BindBankActivity) {

        override fun showToast() = showToastFlag


        /**
         * A successful bind only closes the screen; the reply body is not read.
         */
        override fun onSuccess(obj: JsonObject?, msg: String?) {
            finish()

        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    inner class SendSmsSubscriber(private val showToastFlag: Boolean) : RespSubscriber<JsonObject>(this@BindBankActivity) {

        override fun showToast() = showToastFlag

        override fun onSuccess(obj: JsonObject?, msg: String?) {

            val toast = Toast.makeText(this@BindBankActivity, "发送成功", Toast.LENGTH_SHORT)
            toast.show()
            // Stays disabled until the countdown's finish callback re-enables it.
            tv_sends.isEnabled = false
            countDownTimer.start()

            // corpSerNo is read from the top level of the reply, while smsSendNo is read from the
            // nested "response" object.
            corpSerno = obj!!.optString("corpSerNo")

            val response = obj.optJsonObject("response")
            smsSendNo = response.optString("smsSendNo")

        }

        /**
         * The base handling runs first, then the send-failure toast is shown; the button stays
         * enabled, so the user can retry at once.
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            val toast = Toast.makeText(this@BindBankActivity, "发送失败", Toast.LENGTH_SHORT)
            toast.show()
        }
    }
}
