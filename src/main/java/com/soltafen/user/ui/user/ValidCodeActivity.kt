/*
 * Screen that takes an SMS code for the phone number passed in the intent, then either signs in
 * with it or checks it and moves on. When the full code is entered in et_code, type 2 calls
 * smsLogin and every other type calls checkSms. Each request posts a map to the API and hands the
 * reply to a nested subscriber that reads the activity's type, phone and prefix. A 60-second
 * countdown on tv_get_code starts on open and after each successful resend, and keeps the resend
 * button disabled until it ends. A result from PerfectLoginInfoActivity under request code 6
 * closes this screen, passing RESULT_OK on when the child returned it.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.User
import com.soltafen.user.models.WeChatInfo
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.PasswordInputEdt
import kotlinx.android.synthetic.main.activity_valid_code.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class ValidCodeActivity : TitleActivity() {
    /**
     * Runs 60000 ms in total and ticks every 1000 ms; it is started from onCreate and from
     * SendSmsSubscriber, and cancelled in onDestroy.
     */
    private val countDownTimer = CodeCountDownTimer(60 * 1000, 1 * 1000)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_code)
        setTitle(getString(R.string.str_valid_code))
        // The area number gets a leading plus and a space, so prefix "44" and phone "7000" show as
        // "+44 7000".
        tv_sent_code.text = getString(R.string.str_code_sent,"+"+prefix+" "+ phone)
        et_code.setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputOver(code: String?) {
                // type 2 signs in with the code, the other types only check it
                when (type) {
                    2-> smsLogin(code.toString())
                    // Type 4 behaves the same as the else branch; its difference shows up only in
                    // SmsCheckSubscriber.onSuccess.
                    4-> checkSms(code.toString())
                    else-> checkSms(code.toString())
                }
            }

            override fun onInputChanged(text: String?) {
            }
        })
        tv_get_code.setOnClickListener {
            sendSms()
        }
        // Resend starts disabled with the countdown running, so the first resend is possible only
        // after the full 60 seconds.
        tv_get_code.isEnabled = false
        countDownTimer.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 closes this screen only on RESULT_OK; any other result leaves it open.
        if(requestCode == 0 && resultCode== Activity.RESULT_OK){
            setResult(Activity.RESULT_OK)
            finish()
        }
        // Request code 6 always closes this screen, but passes RESULT_OK on only when the child
        // returned it; otherwise no result is set.
        if(requestCode == 6 ){
            if(resultCode==Activity.RESULT_OK){
                setResult(Activity.RESULT_OK)
                finish()
            }else{
                finish()
            }
        }
    }

    /**
     * Read from the intent on first use; a missing extra gives 0, which falls into the else
     * branches of every when block.
     */
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }
    private val phone by lazy {
        // Missing extras become empty strings, so every request still carries the phone and areaNo
        // keys.
        intent.getStringExtra("phone")?:""
    }
    private val prefix by lazy {
        intent.getStringExtra("areaNo")?:""
    }

    private fun sendSms(){
        // Maps the screen type to the server's codeType: 1 gives "5", 2 and 3 give "0", 4 gives
        // "2", and anything else gives "1".
        val type = when(this.type){
            1-> "5"
            2-> "0"
            3-> "0"
            4-> "2"
            else -> "1"
        }
        showDialog()
        val data = mapOf(
            "phone" to phone,
            "areaNo" to prefix,
            "codeType" to type
        )
        ApiEndpoints.apiService.post("smsRecord/sendSms",data)
            .applySchedulers()
            .subscribe(SendSmsSubscriber(true,this,this,this))
    }

    private fun checkSms(code:String){
        // Must match the mapping in sendSms, so that the code is checked under the same codeType
        // it was sent with.
        val type = when(this.type){
            1-> "5"
            2-> "0"
            3-> "0"
            4-> "2"
            else -> "1"
        }
        showDialog()
        val data = mapOf(
            "phone" to phone,
            "areaNo" to prefix,
            "code" to code,
            "codeType" to type
        )
        ApiEndpoints.apiService.post("smsRecord/checkSms",data)
            .applySchedulers()
            .subscribe(SmsCheckSubscriber(true,this,this,this,code))
    }


    class SendSmsSubscriber(private val showToastFlag: Boolean, private val baseView: BaseView,
                            view: BaseView, private val activity:ValidCodeActivity
    ): RespSubscriber<JsonObject>(view) {
        override fun showToast(): Boolean {
            return showToastFlag
        }

        override fun onSuccess(data: JsonObject?, msg: String?) {
            // The countdown restarts only after a successful send; on error the button stays
            // enabled, so the user can retry at once.
            activity.tv_get_code.isEnabled = false
            activity.countDownTimer.start()
        }

        override fun onError(errorCode: Int, msg: String) {
            super.onError(errorCode, msg)
        }
    }

    class SmsCheckSubscriber(private val showToastFlag: Boolean, private val baseView: BaseView,
                             view: BaseView,private val activity:ValidCodeActivity,private val code:String
    ): RespSubscriber<JsonObject>(view) {
        override fun showToast(): Boolean {
            return showToastFlag
        }

        override fun onSuccess(data: JsonObject?, msg: String?) {
            // Only types 1, 3 and 4 react to success; any other type leaves the screen open with
            // nothing further happening.
            when(activity.type){
                4->{
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                1->{
                    // These extras are passed through as they are and may be null if the caller
                    // did not supply them.
                    val openId = activity.intent.getStringExtra("openId")
                    val unionId = activity.intent.getStringExtra("unionId")
                    val wxData = activity.intent.getParcelableExtra<WeChatInfo>("wxData")
                    // Request code 6 ties the child's result to onActivityResult, which then
                    // finishes this screen.
                    activity.startActivityForResult<PerfectLoginInfoActivity>(6, "phone" to activity.phone, "areaNo" to activity.prefix,
                        "code" to code, "openId" to openId, "unionId" to unionId, "wxData" to wxData)
                }
                3->{
                    activity.startActivityForResult<PerfectLoginInfoActivity>(6, "phone" to activity.phone, "areaNo" to activity.prefix, "code" to code)
                }
            }
        }

        override fun onError(errorCode: Int, msg: String) {
            super.onError(errorCode, msg)
        }
    }

    class SmsLoginSubscriber(private val showToastFlag: Boolean, private val baseView: BaseView,
                             view: BaseView, private val activity:ValidCodeActivity,private val code:String
    ): RespSubscriber<User>(view) {
        override fun showToast(): Boolean {
            return showToastFlag
        }

        override fun onSuccess(data: User?, msg: String?) {
            // The toast is shown before the reply is checked, so it appears even when data is
            // null.
            Toast.makeText(activity,"登录成功",Toast.LENGTH_SHORT).show()
            // Session and profile fields are stored only when data is non-null; with null data the
            // screen still finishes with RESULT_OK.
            data?.run {
                MMKV.defaultMMKV().encode("userId", this.id)
                MMKV.defaultMMKV().encode("token", this.token)
                MMKV.defaultMMKV().encode("randomKey", this.randomKey)
                MMKV.defaultMMKV().encode("easeMobAccount", this.easemobId)
                MMKV.defaultMMKV().encode("easeMobPWD", this.easemobPwd)
                MMKV.defaultMMKV().encode("userPhone", this.phone)
                MMKV.defaultMMKV().encode("userPhoneArea", this.areaNo)
                MMKV.defaultMMKV().encode("userHead", this.avatar)
                MMKV.defaultMMKV().encode("userNick", this.nickName)
                MMKV.defaultMMKV().encode("wx_openId", this.openId)
            }
            // For types 1 and 3 the profile screen is started without waiting for its result, and
            // this screen finishes straight after.
            if(activity.type == 1 || activity.type == 3){
                activity.startActivity<PerfectLoginInfoActivity>("code" to code)
            }
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        override fun onError(errorCode: Int, msg: String) {
            super.onError(errorCode, msg)
        }
    }

    private fun smsLogin(code:String){
        showDialog()
        val data = mapOf(
            "phone" to phone,
            "areaNo" to prefix,
            "code" to code
            )
        ApiEndpoints.apiService.post("user/auth",data)
            .applySchedulers()
            .subscribe(SmsLoginSubscriber(true,this,this,this,code))
    }

    /**
     * Unlike the other requests, the id is sent as a request body. The reply is handled by
     * SmsLoginSubscriber, so user fields are stored the same way as after sign-in.
     */
    private fun getUserInfo(userId:String, code :String){
        showDialog()
        ApiEndpoints.apiService.post("user/detail",mapOf(
            "id" to userId
        ).toRequestBody())
            .applySchedulers()
            .subscribe(SmsLoginSubscriber(true,this,this,this,code))
    }

    /**
     * An inner class, so it can update this activity's tv_get_code directly.
     */
    inner class CodeCountDownTimer(millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            tv_get_code.text = "重新获取"
            tv_get_code.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the fraction, so 59500 ms left shows as 59.
            tv_get_code.text = String.format("重新获取(%s)",millisUntilFinished/1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Cancelling stops the timer from updating views after the activity is destroyed.
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
