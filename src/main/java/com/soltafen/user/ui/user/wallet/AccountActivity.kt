/*
 * Collects a user's name, ID number, bank card and reserved phone for opening a wallet account,
 * and runs a two-step server flow. sendSms checks the form and the two ID photo URLs returned from
 * UploadPictureActivity, then asks the server for an SMS code. next checks the same fields again,
 * plus the code and the agreement toggle, and posts the binding request. The protocol page URL is
 * fetched from app settings on the first tap and kept in protocol for later taps.
 */
package com.soltafen.user.ui.user.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import com.soltafen.user.models.AppSetting
import com.soltafen.user.response.Const
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.util.ArrayList
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.isPhone

/**
 * @desc 绑定钱包开户
 */
class AccountActivity : TitleActivity() {

    /**
     * Read once from MMKV on first access, and empty if nothing is stored; both requests send it
     * as userId.
     */
    private val userId: String by lazy {
        MMKV.defaultMMKV().decodeString(Const.USER_ID) ?: ""
    }
    /**
     * Both image fields are set only in onActivityResult for request 101, and both must be
     * non-empty before either request is sent.
     */
    private var frontImage = ""
    private var backImage = ""
    /**
     * Path relative to ApiEndpoints.baseUrl; it stays empty until refreshData finds a "lawH5"
     * setting.
     */
    private var protocol = ""
    /**
     * corpSerno and smsSendNo start empty and are sent unchanged in the bind request; being
     * internal, they can be assigned from outside this class.
     */
    internal var corpSerno = ""
    internal var smsSendNo = ""
    // 验证码重发倒计时
    internal val countDownTimer: SmsCountDownTimer = SmsCountDownTimer(60 * 1000, 1000)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_account)
        setTitle("开户")
        val next = findViewById<TextView>(R.id.tv_next)
        // The button stays disabled until the code field has text (see the watcher below).
        next.setEnabled(false)

        findViewById<RelativeLayout>(R.id.rl_upload).setOnClickListener {
            // Request code 101 must match the check in onActivityResult, or the photo URLs are
            // ignored.
            startActivityForResult<UploadPictureActivity>(101)
        }
        findViewById<TextView>(R.id.tv_send).setOnClickListener {
            sendSms()
        }
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            next()
        }

        findViewById<EditText>(R.id.et_user_code).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Enables the button whenever the code field is non-empty; next() still checks
                // every other field itself.
                if (s.toString().isEmpty()) {
                    val next = findViewById<TextView>(R.id.tv_next)
                    next.setEnabled(false)
                } else {
                    val next = findViewById<TextView>(R.id.tv_next)
                    next.setEnabled(true)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        findViewById<TextView>(R.id.tv_protocol).setOnClickListener {
            // On the first tap, shows a dialog the user cannot cancel and loads settings with
            // needJump = true, so refreshData opens the page once the protocol path arrives.
            if (protocol.isEmpty()) {
                showDialog(canCancel = false)
                getAppSetting(true)
            } else {
                startActivity<WebViewActivity>("url" to ApiEndpoints.baseUrl + protocol, "title" to "充值协议")
            }
        }
        findViewById<TextView>(R.id.tv_protocol_agree).setOnClickListener {
            // The selected state doubles as the agreement flag that next() checks.
            it.setSelected(!it.isSelected())
        }
    }

    /**
     * Stops at the first failed check with a toast, so only one error shows at a time; the order
     * of checks sets which message the user sees.
     */
    private fun sendSms() {
        val name = findViewById<EditText>(R.id.et_user_name).text.toString()
        if (name.isEmpty()) {
            Toast.makeText(this, "用户名称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val idCard = findViewById<EditText>(R.id.et_ids_card).text.toString()
        if (idCard.isEmpty()) {
            Toast.makeText(this, "身份证号码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString()
        if (bankCard.isEmpty()) {
            Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, "开户行预留手机号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Runs only after the empty check, so an empty phone gets the "cannot be empty" message
        // rather than the format one.
        if (!phone.isPhone()) {
            Toast.makeText(this, "开户行预留手机号格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        if (frontImage.isEmpty()) {
            Toast.makeText(this, "请上传身份证正面照片", Toast.LENGTH_SHORT).show()
            return
        }
        if (backImage.isEmpty()) {
            Toast.makeText(this, "请上传身份证背面照片", Toast.LENGTH_SHORT).show()
            return
        }

        // The loading dialog opens before the request; SendSmsSubscriber receives this activity in
        // four arguments.
        showDialog()
        ApiEndpoints.apiService.post(
                "user/sendSmsCodeFromIcbc", mapOf(
                "backImg" to backImage,
                "frontImg" to frontImage,
                "cardNo" to bankCard,
                "idCard" to idCard,
                "mobileNo" to phone,
                "ownerName" to name,
                "userId" to userId).toRequestBody()).applySchedulers()
                .subscribe(SendSmsSubscriber(true, this, this, this, this))
    }

    /**
     * Declared inner so its callbacks can reach the activity's views through findViewById.
     */
    inner class SmsCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left, truncated; for example, 45500 ms left shows "45".
            findViewById<TextView>(R.id.tv_send).setText(String.format("%s", millisUntilFinished / 1000))
        }

        override fun onFinish() {
            // On finish, resets the label and re-enables the button so the user can request a new
            // code.
            findViewById<TextView>(R.id.tv_send).setText("重发验证码")
            findViewById<TextView>(R.id.tv_send).setEnabled(true)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from other requests, cancelled picks or a null intent leave both URLs untouched;
        // a missing extra becomes "", which the form checks then report.
        if (resultCode == Activity.RESULT_OK && requestCode == 101 && data != null) {
            frontImage = data.getStringExtra("frontUrl") ?: ""
            backImage = data.getStringExtra("backUrl") ?: ""
        }
    }

    /**
     * Repeats every check from sendSms, then also requires the SMS code and the agreement toggle.
     */
    private fun next() {
        val name = findViewById<EditText>(R.id.et_user_name).text.toString()
        if (name.isEmpty()) {
            Toast.makeText(this, "用户名称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val idCard = findViewById<EditText>(R.id.et_ids_card).text.toString()
        if (idCard.isEmpty()) {
            Toast.makeText(this, "身份证号码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString()
        if (bankCard.isEmpty()) {
            Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, "开户行预留手机号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        if (!phone.isPhone()) {
            Toast.makeText(this, "开户行预留手机号格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        if (frontImage.isEmpty()) {
            Toast.makeText(this, "请上传身份证正面照片", Toast.LENGTH_SHORT).show()
            return
        }
        if (backImage.isEmpty()) {
            Toast.makeText(this, "请上传身份证背面照片", Toast.LENGTH_SHORT).show()
            return
        }
        val code = findViewById<EditText>(R.id.et_user_code).text.toString()
        if (code.isEmpty()) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        if (!findViewById<TextView>(R.id.tv_protocol_agree).isSelected()) {
            Toast.makeText(this, "请确定阅读并同意个人银行结算账户管理协议", Toast.LENGTH_SHORT).show()
            return
        }
        showDialog()
        // bankName is always sent empty; corpSerno and smsSendNo go with whatever values they hold
        // at this moment.
        ApiEndpoints.apiService.post(
                "user/bindWalletLocal", mapOf(
                "bankName" to "",
                "cardNo" to bankCard,
                "corpSerno" to corpSerno,
                "idCard" to idCard,
                "mobileNo" to phone,
                "ownerName" to name,
                "sCode" to code,
                "smsSendNo" to smsSendNo,
                "userId" to userId).toRequestBody()).applySchedulers()
                .subscribe(BindWalletSubscriber(true, this, this, this, this))
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so the timer stops ticking against this activity's
        // views once it is destroyed.
        countDownTimer.cancel()
        super.onDestroy()
    }

    /**
     * needJump is passed through the subscriber to refreshData to decide whether the page opens
     * after loading.
     */
    private fun getAppSetting(needJump: Boolean = false) {
        ApiEndpoints.apiService.post("more/queryAppSet").applySchedulers()
                .subscribe(AppSettingSubscriber(
                        true, this, this, this, needJump))
    }


    internal fun refreshData(data: ArrayList<AppSetting>?, needJump: Boolean = false) {
        // Scans every entry, so if "lawH5" appears more than once the last one wins; a null list
        // leaves protocol as it was, and a null valueStr sets it to "".
        data?.forEach {
            if (it.keyStr == "lawH5") {
                protocol = it.valueStr ?: ""
            }
        }
        // Opens baseUrl + protocol with whatever protocol holds after the scan.
        if (needJump) {
            startActivity<WebViewActivity>("url" to ApiEndpoints.baseUrl + protocol, "title" to "充值协议")
        }
    }
}
