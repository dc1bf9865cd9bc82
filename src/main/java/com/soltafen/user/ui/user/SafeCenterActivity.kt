/*
 * Hosts the emergency-contact and trade-password entries. onResume asks for the contact list every
 * time the screen shows, so the contact state is fetched again after returning from add or edit. A
 * tap on the contact row opens editing or adding according to emergencyAdded. The password row
 * first requests the wallet home before anything else happens.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.soltafen.user.models.Contact
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_safe_center.*
import org.jetbrains.anko.startActivityForResult

/**
 * Safety centre: the emergency contact (added or not, EmergencyContactSubscriber) and the trade
 * password (set or check it, BankCardSubscriber).
 */
class SafeCenterActivity : TitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Read on each tap of the contact row: true opens editing, false opens adding.
     */
    var emergencyAdded = false
    var payPwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_center)
        setTitle("安全中心")
        ll_emergency_contact.setOnClickListener {
            if (emergencyAdded) editContact() else startActivityForResult<AddEmergencyContactActivity>(0)
        }
        tv_trade_pwd.setOnClickListener {
            showDialog()
            ApiEndpoints.apiService.post("wallet/home", mapOf("id" to userId).toRequestBody()).applySchedulers()
                .subscribe(BankCardSubscriber(true, this, this, this))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including after the add or edit screens close.
        ApiEndpoints.apiService.post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody()).applySchedulers()
            .subscribe(EmergencyContactSubscriber(true, this, this, this))
    }

    /**
     * Fetches the list again and edits only its first contact; an empty or null list opens
     * nothing.
     */
    private fun editContact() {
        showDialog()
        ApiEndpoints.apiService.post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody()).applySchedulers()
            .subscribe(object : RespSubscriber<ArrayList<Contact>>(this) {
                override fun onSuccess(data: ArrayList<Contact>?, msg: String?) {
                    data?.firstOrNull()?.let { startActivityForResult<EditEmergencyContactActivity>(1, "data" to it) }
                }
            })
    }
}
