/*
 * Runs real-name authentication: a user with a stored name sees the stored name and ID number
 * masked and locked, and anyone else enters a name and ID number and picks a front and a back ID
 * photo. Text watchers and photo results both call checkState, which enables submit only when all
 * four inputs are present. auth validates again, uploads the front photo, then the back photo,
 * then posts both URLs with the name and number to user/realNameAuth. On success
 * RealNameAuthCallback stores the name and number Base64 encoded in MMKV, the same keys onCreate
 * reads, and closes the screen with RESULT_OK.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.FileUtil
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.formatIdCard
import com.soltafen.user.response.hideName
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_real_name_authentication.*
import org.jetbrains.anko.startActivityForResult
import java.util.concurrent.TimeUnit

class RealNameAuthenticationActivity : TitleActivity() {
    /**
     * Local file paths of the chosen ID photos; they stay empty until a photo is picked, and both
     * must be non-empty before submitting.
     */
    private var frontImage: String = ""
    private var backImage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real_name_authentication)

        setTitle(getString(R.string.str_real_name_auth))

        // Both values are stored Base64 encoded after a successful authentication
        val realName = MMKV.defaultMMKV().decodeString("realName");

        val idCard = MMKV.defaultMMKV().decodeString("idCard")

        // An empty stored name counts as not yet authenticated, so the form stays editable;
        // otherwise both stored values are Base64-decoded as UTF-8, shown through hideName and
        // formatIdCard and locked, and the submit button and photo area are removed.
        if (realName.isNullOrEmpty()){
            et_name.isEnabled = true
            et_id_card.isEnabled = true
            tv_next.visible()
            rl_images.visible()
        }else{
            val name = String(Base64.decode(realName.toByteArray(charset("UTF-8")), Base64.NO_WRAP),charset("UTF-8"))
            et_name.setText(name.hideName())
            et_name.isEnabled = false

            val idCardNo = String(Base64.decode(idCard.toByteArray(charset("UTF-8")), Base64.NO_WRAP),charset("UTF-8"))
            et_id_card.setText(idCardNo.formatIdCard())
            et_id_card.isEnabled = false

            tv_next.gone()
            rl_images.gone()

        }

        // skipInitialValue drops the emission made on subscribe, so checkState runs only on real
        // edits, after a 300 ms pause.
        et_name.afterTextChangeEvents().skipInitialValue().debounce(300, TimeUnit.MILLISECONDS).applySchedulers()
            .subscribe {
                checkState()
            }.addTo(this)

        et_id_card.afterTextChangeEvents().skipInitialValue().debounce(300, TimeUnit.MILLISECONDS).applySchedulers()
            .subscribe {
                checkState()
            }.addTo(this)

        // Request codes 0 and 1 tell onActivityResult which side the returned path belongs to.
        imageFrontView.setOnClickListener {
            this.startActivityForResult<SelectPhotoDialog>(0)
        }
        imageBackView.setOnClickListener {
            this.startActivityForResult<SelectPhotoDialog>(1)
        }
        tv_next.setOnClickListener { auth() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                frontImage = data.getStringExtra(SelectPhotoDialog.PHOTO_PATH) ?: ""
                imageFrontView.setImageURI("file://$frontImage")
                checkState()
            } else if (requestCode == 1 && data != null) {
                backImage = data.getStringExtra(SelectPhotoDialog.PHOTO_PATH) ?: ""
                imageBackView.setImageURI("file://$backImage")
                checkState()
            }
        }
    }

    /**
     * The text is trimmed before checking, so input made only of spaces counts as empty.
     */
    private fun checkState() {
        val name = et_name.text.toString().trim()
        val idCard = et_id_card.text.toString().trim()
        tv_next.isEnabled = name.isNotEmpty() &&
                idCard.isNotEmpty() &&
                frontImage.isNotEmpty() && backImage.isNotEmpty()
    }

    private fun auth() {
        val realName = et_name.text.toString().trim()
        if (realName.isEmpty()) {
            Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val idCardString = et_id_card.text.toString().trim()
        if (idCardString.isEmpty()) {
            Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Only 15- or 18-character numbers pass, so 17 characters is rejected; the characters
        // themselves are not checked.
        if (idCardString.length != 15 && idCardString.length != 18) {
            Toast.makeText(this, "身份证号格式不正确", Toast.LENGTH_SHORT).show()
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

        val userId = MMKV.defaultMMKV().decodeString("userId")

        // Holds the first upload result, because each flatMap only receives the previous step's
        // value and the final request needs both URLs.
        var frontImageUrl = ""
        showDialog()

        // Upload the front photo, then the back photo, then submit the authentication
        Flowable.just(frontImage)
            .applySchedulers()
            .flatMap {
                // The steps run one after another: the back photo uploads only after the front URL
                // arrives, and the auth request is sent only after both.
                val file = FileUtil.toFile(it)
                ApiEndpoints.uploadFile(this, file)
            }
            .flatMap {
                frontImageUrl = it
                val file2 = FileUtil.toFile(backImage)

                ApiEndpoints.uploadFile(this, file2)
            }
            .flatMap {
                val body = mapOf(
                    "id" to userId,
                    "idCard" to idCardString,
                    "realName" to realName,
                    "idCardImgA" to frontImageUrl,
                    "idCardImgB" to it
                )

                ApiEndpoints.apiService.post("user/realNameAuth", body.toRequestBody()).applySchedulers()
            }
            .mainScheduler().subscribe(
                RealNameAuthenticationActivity.RealNameAuthCallback(
                    true,
                    this,
                    this,
                    this@RealNameAuthenticationActivity,
                    realName,
                    idCardString
                )
            )
    }

    /**
     * Saves both values with Base64 NO_WRAP under the keys onCreate decodes, so the next visit
     * opens in the locked state; onError only delegates to RespSubscriber.
     */
    class RealNameAuthCallback(
        private val toastEnabled: Boolean,
        private val view: BaseView,
        baseView: BaseView,
        private val activity: RealNameAuthenticationActivity,
        private val name: String,
        private val idCard: String
    ) : RespSubscriber<JsonObject>(baseView) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(activity, "认证成功", Toast.LENGTH_SHORT).show()
            MMKV.defaultMMKV().encode(
                "realName",
                Base64.encodeToString(name.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
            )
            MMKV.defaultMMKV().encode(
                "idCard",
                Base64.encodeToString(idCard.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
            )

            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        override fun showToast(): Boolean {
            return toastEnabled
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
