/*
 * Drives sign-in by phone number or by WeChat authorization, and closes with RESULT_OK once a
 * login completes. On the phone path the number is checked locally, the server is asked whether it
 * is registered, an SMS code is sent, and ValidCodeActivity takes over. On the WeChat path
 * UMShareAPI pulls the profile, the server authorizes the openId, and then the user's details load
 * or BindPhoneActivity takes over. Nested subscribers carry each server reply back into the
 * activity's private methods, so each step starts only from the previous step's success. Agreement
 * links come from app settings cached on CApplication.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.isPhone
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.jakewharton.rxbinding2.widget.RxTextView
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.AppSetting
import com.soltafen.user.models.User
import com.soltafen.user.models.WeChatInfo
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.PayUtil
import com.soltafen.user.response.saveLoginInfo
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import java.util.concurrent.TimeUnit

class LoginActivity : TitleActivity() {

    /**
     * Created on first use, either by wxLogin or when onActivityResult forwards a result, so both
     * places share one instance.
     */
    private val shareApi by lazy { UMShareAPI.get(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTitle(getString(R.string.str_login))
        // This default is what next() compares against to choose strict mainland validation over
        // the plain length check.
        prefix = getString(R.string.str_china_code)
        tv_prefix.setOnClickListener {

            // Request code 0 is read back in onActivityResult, which replaces prefix with the
            // returned "code" extra.
            startActivityForResult(
                Intent(
                    this,
                    SelectCountryCodeActivity::class.java
                ), 0
            )
        }
        tv_no_longer_use.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    PhoneUnusedActivity::class.java
                )
            )
        }
        tv_next.setOnClickListener { next() }
        tv_wechat.setOnClickListener { wxLogin() }
        tv_protocol.setOnClickListener {
            // protocol stays empty until settings arrive, so tapping early fetches them with
            // needJump set, and refreshData then opens the page.
            if (protocol.isEmpty()) {
                showDialog(canCancel = false)
                getAppSetting(true)
            } else {
                startActivity(
                    Intent(this, WebViewActivity::class.java)
                        .putExtra("url", ApiEndpoints.baseUrl + protocol)
                        .putExtra("title", "用户协议")
                )
            }
        }
        tv_protocol1.setOnClickListener {
            if (protocol1.isEmpty()) {
                showDialog(canCancel = false)
                getAppSetting(true)
            } else {
                startActivity(
                    Intent(this, WebViewActivity::class.java)
                        .putExtra("url", ApiEndpoints.baseUrl + protocol1)
                        .putExtra("title", "隐私政策")
                )
            }
        }
        // The selected state acts as the agreement checkbox, and next() refuses to continue while
        // it is off.
        tv_protocol_agree.setOnClickListener { it.isSelected = !it.isSelected }
        tvDebug.setOnClickListener {
            val currentMillis = System.currentTimeMillis()
            // On the first tap lastTime is seeded with the current time, so the gap is 0 and count
            // becomes 1. Fifteen taps, each under 500 ms apart, reach 15 and open the debug
            // screen. Any slower tap resets count to 0.
            if (lastTime == 0L) {
                lastTime = currentMillis
            }
            // 两次点击间隔小于500毫秒才累计次数，满15次进入调试设置
            if (currentMillis - lastTime < 500) {
                count++
            } else {
                count = 0
            }
            lastTime = currentMillis
            if (count >= 15) {
                count = 0
                startActivity(Intent(this, DebugSettingActivity::class.java))
            }
        }
        // The button state follows the text only after 300 ms without edits, so fast typing yields
        // one update.
        val observable = RxTextView.afterTextChangeEvents(et_phone).debounce(300, TimeUnit.MILLISECONDS)
        val subscribe = observable.applySchedulers().subscribe {
            tv_next.isEnabled = !it.editable().isNullOrEmpty()
        }
        subscribe.addTo(this)
        tv_no_longer_use.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_no_longer_use.paint.isAntiAlias = true
        // The button stays disabled until the first debounced text event reports a non-empty
        // field.
        tv_next.isEnabled = false
        val application = application
        // Settings already cached on CApplication are reused. An empty cache, or an application of
        // another type, triggers a blocking fetch.
        if (application is CApplication) {
            if (application.appSetting.isNotEmpty()) {
                refreshData(application.appSetting)
            } else {
                showDialog(canCancel = false)
                getAppSetting()
            }
        } else {
            showDialog(canCancel = false)
            getAppSetting()
        }
    }

    private var lastTime = 0L
    private var count = 0
    private var prefix: String = ""
    private var protocol = ""
    private var protocol1 = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded first so UMShareAPI can finish the WeChat authorization that getPlatformInfo
        // started.
        shareApi.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when {
                // Request codes: 0 is the country picker, 1 is ValidCodeActivity from
                // SendSmsSubscriber, 2 is BindPhoneActivity from WechatAuthSubscriber. Codes 1 and
                // 2 both mean login finished, so this screen closes with RESULT_OK too.
                requestCode == 0 && data != null -> {
                    prefix = data.getStringExtra("code") ?: ""
                    tv_prefix.text = getString(R.string.str_country_code, prefix)
                }
                requestCode == 2 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                requestCode == 1 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    private fun next() {
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.error_phone_empty),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Only the default prefix gets the isPhone format check. Other prefixes just need 8 or
        // more characters, so "1234567" is rejected and "12345678" passes.
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isPhone()) {
                Toast.makeText(
                    this,
                    getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        } else if (phone.length < 8) {
            Toast.makeText(
                this,
                getString(R.string.error_phone_format),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The agreement check runs after the number checks, so number errors are reported first.
        if (!tv_protocol_agree.isSelected) {
            toast("请确定阅读并同意云帆用户协议及隐私政策")
            return
        }
        next(phone)
    }

    private fun next(phone: String) {
        showDialog()
        // The reply goes to CheckRegisterSubscriber, which picks the type that sendSms passes on
        // to ValidCodeActivity.
        ApiEndpoints.apiService.postForm(
            "user/isRegist", mapOf(
                "phone" to phone,
                "areaNo" to prefix
            )
        )
            .applySchedulers()
            .subscribe(CheckRegisterSubscriber(false, this, this, this, phone))
    }

    private fun sendSms(phone: String, type: Int) {
        // codeType is always "0" here. The login-or-register choice travels only as type to the
        // next screen.
        ApiEndpoints.apiService.post(
            "smsRecord/sendSms", mapOf(
                "phone" to phone,
                "areaNo" to prefix,
                "codeType" to "0"
            )
        )
            .applySchedulers()
            .subscribe(SendSmsSubscriber(true, this, this, this, phone, type))
    }


    private fun wxLogin() {
        // The WeChat SDK is set up before the install check. onDestroy unregisters it.
        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")
        if (!PayUtil.checkSupportWeChat(this)) {
            Toast.makeText(this, "请先安装微信！", Toast.LENGTH_SHORT).show()
            return
        }
        // onStart shows the progress dialog, and each of the three outcomes dismisses it.
        shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onComplete(share_media: SHARE_MEDIA?, action: Int, data: Map<String, String>?) {
                dismissDialog()
                log(data)
                if (data != null) {
                    // Missing profile keys become empty strings, so thirdLogin always receives
                    // non-null values.
                    val openID = data["openid"] ?: ""
                    val unionID = data["unionid"] ?: ""
                    val nickname = data["name"] ?: ""
                    val male = data["gender"] ?: ""
                    val heading = data["iconurl"] ?: ""
                    thirdLogin(nickname, openID, unionID, heading, male)

                } else {
                    toast("拉取微信信息异常！")
                }
            }

            override fun onCancel(share_media: SHARE_MEDIA?, action: Int) {
                toast("取消登录")
                dismissDialog()
            }

            override fun onError(share_media: SHARE_MEDIA?, action: Int, throwable: Throwable?) {
                toast("微信登录异常！")
                dismissDialog()
            }

            override fun onStart(share_media: SHARE_MEDIA?) {
                showDialog()
            }
        })
    }

    private fun thirdLogin(nickName: String, openId: String, unionId: String, head: String, gender: String) {
        // The profile is only used if the server does not recognise the openId, in which case it
        // goes to BindPhoneActivity as "wxData".
        val weChatInfo = WeChatInfo(openId)
        weChatInfo.nick = nickName
        weChatInfo.head = head
        weChatInfo.gender = gender
        ApiEndpoints.apiService.post("user/wechatAuth", mapOf("openId" to openId, "unionId" to unionId))
            .applySchedulers()
            .subscribe(
                WechatAuthSubscriber(
                    false,
                    this,
                    this,
                    this,
                    openId,
                    unionId,
                    weChatInfo
                )
            )
    }

    private fun getUserInfo(userId: String) {
        showDialog()
        // The id is sent as a request body built by toRequestBody, unlike the map posts used
        // elsewhere in this class.
        ApiEndpoints.apiService.post("user/detail", mapOf("id" to userId).toRequestBody())
            .applySchedulers()
            .subscribe(UserInfoSubscriber(true, this, this, this))
    }

    private fun getAppSetting(needJump: Boolean = false) {
        ApiEndpoints.apiService.post("more/queryAppSet")
            .applySchedulers()
            .subscribe(AppSettingSubscriber(true, this, this, this, needJump))
    }

    /**
     * Only the "lawH5" and "userPrivacyPolicy" keys are read; other keys are ignored. A null list
     * leaves both links unchanged, and a null valueStr clears its link.
     */
    private fun refreshData(data: ArrayList<AppSetting>?, needJump: Boolean = false) {
        data?.forEach {
            when {
                it.keyStr == "lawH5" -> protocol = it.valueStr ?: ""
                it.keyStr == "userPrivacyPolicy" ->protocol1 = it.valueStr ?: ""
            }
        }
        // With needJump set, the agreement page opens as soon as the settings arrive. The URL is
        // baseUrl joined with protocol.
        if (needJump) {
            startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("url", ApiEndpoints.baseUrl + protocol)
                    .putExtra("title", "用户协议及隐私政策")
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with PayUtil.initWeChatPay in wxLogin.
        PayUtil.unregisterApp()
    }

    /** "user/isRegist" answers 1 for a known phone: it signs in with the code (type 2), any other phone registers (type 3). */
    class CheckRegisterSubscriber(private val toast: Boolean, baseView: BaseView, view: BaseView,
                                  private val activity: LoginActivity, private val phone: String) : RespSubscriber<Int>(view) {
        override fun showToast() = toast

        override fun onSuccess(data: Int?, msg: String?) {
            // A null reply counts as not registered, so it gets type 3.
            activity.sendSms(phone, if (data == 1) 2 else 3)
        }
    }

    class SendSmsSubscriber(private val toast: Boolean, baseView: BaseView, view: BaseView, private val activity: LoginActivity,
                            private val phone: String, private val type: Int) : RespSubscriber<JsonObject>(view) {
        override fun showToast() = toast

        override fun onSuccess(data: JsonObject?, msg: String?) {
            // Request code 1 makes onActivityResult close this screen with RESULT_OK when code
            // entry succeeds.
            activity.startActivityForResult<ValidCodeActivity>(1, "phone" to phone, "areaNo" to activity.prefix, "type" to type)
        }
    }

    /** An openId bound to a user answers that user's login; an unknown one answers no id and goes to phone binding. */
    class WechatAuthSubscriber(private val toast: Boolean, baseView: BaseView, view: BaseView, private val activity: LoginActivity,
                               private val openId: String, private val unionId: String, private val weChatInfo: WeChatInfo) : RespSubscriber<User>(view) {
        override fun showToast() = toast

        override fun onSuccess(data: User?, msg: String?) {
            if (data == null || data.id.isNullOrEmpty()) {
                // Request code 2 makes onActivityResult finish this screen once binding returns
                // RESULT_OK.
                activity.startActivityForResult<BindPhoneActivity>(2, "openId" to openId, "unionId" to unionId, "wxData" to weChatInfo)
            } else {
                data.saveLoginInfo()
                // Login info is saved before the detail request. UserInfoSubscriber saves the
                // fuller record again and closes the screen.
                activity.getUserInfo(data.id)
            }
        }
    }

    class UserInfoSubscriber(private val toast: Boolean, baseView: BaseView, view: BaseView,
                             private val activity: LoginActivity) : RespSubscriber<User>(view) {
        override fun showToast() = toast

        /**
         * A null user saves nothing, but the screen still closes with RESULT_OK.
         */
        override fun onSuccess(data: User?, msg: String?) {
            data?.saveLoginInfo()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    class AppSettingSubscriber(private val toast: Boolean, baseView: BaseView, view: BaseView, private val activity: LoginActivity,
                               private val needJump: Boolean) : RespSubscriber<ArrayList<AppSetting>>(view) {
        override fun showToast() = toast

        override fun onSuccess(data: ArrayList<AppSetting>?, msg: String?) {
            val app = activity.application
            // A null reply is cached as an empty list, so the next onCreate fetches again instead
            // of reusing it.
            if (app is CApplication) app.appSetting = data ?: arrayListOf()
            activity.refreshData(data, needJump)
        }
    }
}
