/*
 * Lets the user pick a complaint reason from the radio group `rg`, optionally type a description,
 * and posts it with the driver and order ids taken from the launching intent. `submit` checks the
 * input, collects the user id stored in MMKV and the checked button's label, then shows a dialog
 * and sends the request. Only a successful response reports `RESULT_OK` and closes the screen;
 * otherwise it stays open.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.os.Bundle
import android.widget.RadioButton
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_complaint.*

class ComplaintActivity : TitleActivity() {
    // A missing extra becomes an empty string, so the request still carries the key, with "" as
    // its value.
    private val driverId : String by lazy { intent.getStringExtra("driverId") ?: "" }
    private val id : String by lazy { intent.getStringExtra("id") ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
        setTitle("投诉原因")


        tv_submit.setOnClickListener { submit() }
    }

    private fun submit() {
        val reasonId = rg.checkedRadioButtonId
        // `checkedRadioButtonId` is -1 when no button is checked, so submission stops with a
        // toast.
        if (reasonId == -1) { Toast.makeText(this, "请选择投诉原因", Toast.LENGTH_SHORT).show();return }

        val otherReasonStr = et_content.text.toString().trim()

        // `rb8` is the only option that requires text: choosing it with a blank or whitespace-only
        // description stops submission.
        if (rb8.isChecked && otherReasonStr.isEmpty()) { Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show();return }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        // The visible label of the checked button is sent as the reason, not its view id.
        val content = rg.findViewById<RadioButton>(reasonId).text.toString()

        // The map's values are nullable because `decodeString` may return null when no `userId` is
        // stored; `moduleId` is always "2".
        val map = mutableMapOf<String, String?>("userId" to userId, "driverId" to driverId, "orderId" to id, "moduleId" to "2")
        // Optional fields are added only when non-empty, so a blank text box leaves `detail` out
        // of the request entirely.
        if (otherReasonStr.isNotEmpty())map["detail"] = otherReasonStr
        if (content.isNotEmpty())  map["content"] = content

        showDialog()
        val activity = this
        ApiEndpoints.apiService.post("evaluationComplaint/complaint", map.toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<JsonObject>(activity) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        Toast.makeText(activity, "投诉成功", Toast.LENGTH_SHORT).show()
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    }

                    override fun showToast(): Boolean = true
                })
    }
}
