/*
 * Screen where the user confirms the current phone number and the last eight ID card digits before
 * changing phone. Both fields feed check(), which enables the next button only when neither is
 * blank. next() then validates the input, posts phone, ID digits and area code as a form, and
 * hands the reply to OldPhoneCheckSubscriber. Request code 0 returns a chosen country code;
 * request code 1 means the new phone was set, so this screen finishes with RESULT_OK.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.soltafen.user.net.ApiEndpoints
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_valid_old_phone.*
import org.jetbrains.anko.toast
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.isPhone

class ValidOldPhoneActivity : TitleActivity() {
    /**
     * Area code sent as areaNo. It starts as the China code and decides which phone format rule
     * next() applies.
     */
    private var prefix = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_old_phone)
        title = "确认旧手机号"
        prefix = getString(R.string.str_china_code)
        tv_prefix.setOnClickListener {
            startActivityForResult(Intent(this, SelectCountryCodeActivity::class.java), 0)
        }
        tv_next.setOnClickListener { next() }
        (et_phone.afterTextChangeEvents().skipInitialValue().subscribe { check() }).addTo(this)
        (et_id_card.afterTextChangeEvents().skipInitialValue().subscribe { check() }).addTo(this)
        // The button starts disabled because skipInitialValue means check() runs only after the
        // first edit.
        tv_next.isEnabled = false
    }

    private fun check() {
        val phone = et_phone.text.toString().trim()
        val idCard = et_id_card.text.toString().trim()
        tv_next.isEnabled = (phone.isNotEmpty() && idCard.isNotEmpty())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                // A missing extra sets the prefix to empty, so the length rule in next() then
                // applies.
                this.prefix = data.getStringExtra("code") ?: ""
                tv_prefix.text = getString(R.string.str_country_code, this.prefix)
            } else if (requestCode == 1) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun next() {
        //校验手机号
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            toast(getString(R.string.error_phone_empty))
            return
        }
        // The China code uses isPhone(); any other code only needs at least 8 characters, so for
        // example a 7 digit number is rejected.
        if (this.prefix == getString(R.string.str_china_code)) {
            if (!phone.isPhone()) {
                toast(getString(R.string.error_phone_format))
                return
            }
        } else if (phone.length < 8) {
            toast(getString(R.string.error_phone_format))
            return
        }
        val identity = et_id_card.text.toString().trim()
        if (identity.isEmpty()) {
            toast("身份证后8位不能为空")
            return
        }
        if (identity.length < 8) {
            toast("请输入身份证后8位")
            return
        }
        showDialog()
        val mbody = mapOf(
            Pair("idCard", identity),
            Pair("phone", phone),
            Pair("areaNo", prefix)
        )
        val observe = ApiEndpoints.apiService.postForm("user/queryByPhoneAndIdCard", mbody)
        observe.applySchedulers().subscribe(
                OldPhoneCheckSubscriber(true, this, this, this, phone)
        )
    }
}
