/*
 * Shows a toggle for number protection whose label comes from the cached openSecretPhone flag;
 * each tap posts the user id to safeZone/openSecretPhone, and SecretPhoneSubscriber stores the
 * returned flag and relabels the button.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_safe_phone_number.*
import cn.kt.baselib.utils.applySchedulers

class SafePhoneNumberActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_phone_number)
        setTitle("隐私号码保护")
        // An unset flag reads as 1, so a first visit shows the label for protection on.
        if (MMKV.defaultMMKV().decodeInt("openSecretPhone", 1) == 1) {
            tv_action.text = "关闭保护"
        } else {
            tv_action.text = "开启保护"
        }
        tv_action.setOnClickListener {
            openSecretPhone()
        }
    }

    private fun openSecretPhone() {
        showDialog()
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val ob = ApiEndpoints.apiService.post(
                "safeZone/openSecretPhone",
                mapOf("userId" to userId).toRequestBody()
            ).applySchedulers()
        // This activity serves as both views and as the screen whose tv_action gets relabelled.
        ob.subscribe(SecretPhoneSubscriber(true, this, this, this))
    }

}
