/*
 * A dialog for replacing the phone number bound to the current account: the user picks a country
 * code, requests an SMS code, then submits the new number with that code. The chosen code is kept
 * in areaCode. It starts as the str_china_code resource and is replaced by the result from
 * SelectCountryCodeActivity. Both sendSms and changePhone read it to choose how the number is
 * checked and send it to the server. A successful send disables the get-code button and starts a
 * 60-second countdown that enables it again. A successful update saves the number, notifies the
 * listener and dismisses the dialog.
 */
package com.soltafen.user.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.isPhone
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.user.SelectCountryCodeActivity
import com.velrero.user.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.toast

class ChangeBoundPhoneDialog : BaseDialogFragment<String>() {

    /**
     * Read from the default MMKV store the first time it is used, which is the first call to
     * changePhone.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    private var areaCode = ""

    /**
     * Runs for 60 s and ticks every 1 s. The same instance is restarted by every successful send
     * and is cancelled in onDestroy.
     */
    private val countDownTimer = CodeCountDownTimer(60 * 1000L, 1000L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is fixed at 280 × 230 dp. This is set here because the dialog window exists
        // by this point.
        dialog?.window?.setLayout(requireActivity().dip(280), requireActivity().dip(230))
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_change_bound_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs each time the view is created, so recreating the view resets any area code
        // chosen earlier.
        areaCode = getString(R.string.str_china_code)
        requireView().findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_prefix).setOnClickListener {
            // Request code 0 is the one checked in onActivityResult.
            startActivityForResult<SelectCountryCodeActivity>(0)
        }
        requireView().findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            sendSms()
        }
        requireView().findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            changePhone()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0 && data != null) {
            // If the result has no "code" extra, areaCode becomes "". It then no longer equals the
            // China code, so later checks use the 8-character rule.
            areaCode = data.getStringExtra("code") ?: ""
            requireView().findViewById<TextView>(R.id.tv_prefix).text =
                    getString(R.string.str_country_code, areaCode)
        }
    }

    private fun changePhone() {
        val phone = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (phone.isEmpty()) {
            requireActivity().toast(getString(R.string.error_phone_empty))
            return
        }

        // With the China code, the number must pass isPhone. With any other code, any trimmed text
        // of 8 or more characters passes: "1234567" is rejected and "12345678" is accepted.
        // sendSms applies the same rules.
        if (areaCode == getString(R.string.str_china_code)) {
            if (!phone.isPhone()) {
                requireActivity().toast(getString(R.string.error_phone_format))
                return
            }
        } else {
            if (phone.length < 8) {
                requireActivity().toast(getString(R.string.error_phone_format))
                return
            }
        }

        // The code is used as typed, without trim. Empty input and anything under 4 characters are
        // rejected, and longer input is accepted.
        val code = requireView().findViewById<EditText>(R.id.et_code).text.toString()
        if (code.isEmpty()) {
            requireActivity().toast("验证码不能为空")
            return
        }

        if (code.length < 4) {
            requireActivity().toast("请输入4位验证码")
            return
        }
        // showDialog is called before the request is made. This dialog is passed to the subscriber
        // as its BaseView.
        showDialog()
        ApiEndpoints.apiService.post("safeZone/updatePhone", mapOf("newPhone" to phone, "newAreaNo" to areaCode, "userId" to userId, "code" to code))
                .applySchedulers()
                .subscribe(UpdatePhoneSubscriber(true, this, this, this, phone))
    }

    private fun sendSms() {
        val phone = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (phone.isEmpty()) {
            requireActivity().toast(getString(R.string.error_phone_empty))
            return
        }

        if (areaCode == getString(R.string.str_china_code)) {
            if (!phone.isPhone()) {
                requireActivity().toast(getString(R.string.error_phone_format))
                return
            }
        } else {
            if (phone.length < 8) {
                requireActivity().toast(getString(R.string.error_phone_format))
                return
            }
        }
        showDialog()
        // The request sends the phone number, codeType "2" and the current areaCode.
        ApiEndpoints.apiService.postForm("smsRecord/sendSms", mapOf("phone" to phone, "codeType" to "2", "areaNo" to areaCode))
                .applySchedulers()
                .subscribe(SendSmsSubscriber(true, this, this, this))
    }

    /**
     * This is an inner class so it can reach requireView. onTick shows the whole seconds left, so
     * 59999 ms displays "59". onFinish restores the label and enables the button again.
     */
    inner class CodeCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            requireView().findViewById<TextView>(R.id.tv_get_code).text = "重新获取"
            requireView().findViewById<TextView>(R.id.tv_get_code).isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            requireView().findViewById<TextView>(R.id.tv_get_code).text = String.format("%s", millisUntilFinished / 1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks and the onFinish call. Any exception thrown is only
        // logged.
        try {
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This is a nested class, so it holds the dialog explicitly. It reads the dialog's areaCode
     * when the response arrives, not when the request was sent. showToast returns isShow, and the
     * callers pass true.
     */
    class UpdatePhoneSubscriber(private val isShow: Boolean, private val view: BaseView, baseView: BaseView, private val dialog: ChangeBoundPhoneDialog,
                            private val phone: String) : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            dialog.requireActivity().toast("手机号更新成功")
            // The new number and its area code are saved to MMKV first. Then the listener gets
            // result code 1 with the phone, and only then is the dialog dismissed.
            MMKV.defaultMMKV().encode("userPhone", phone)
            MMKV.defaultMMKV().encode("userPhoneArea", dialog.areaCode)
            dialog.listener?.onResult(1, phone)
            dialog.dismiss()
        }

        override fun showToast(): Boolean {
            return isShow
        }

        /**
         * Error handling is left entirely to RespSubscriber.
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class SendSmsSubscriber(private val isShow: Boolean, private val view: BaseView, baseView: BaseView, private val dialog: ChangeBoundPhoneDialog) : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            dialog.requireActivity().toast("发送成功")
            // The button is disabled before the countdown starts and is enabled again only in
            // onFinish. This blocks another send until the 60 s have passed.
            dialog.requireView().findViewById<TextView>(R.id.tv_get_code).isEnabled = false
            dialog.countDownTimer.start()
        }

        override fun showToast(): Boolean {
            return isShow
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
