/*
 * Gathers a passenger's name and phone, a start, a destination and an optional ride time for
 * someone else. Each value is written into one CallOrderBody as it arrives. Once confirm passes
 * its checks, the body is returned as "data_call_body" with RESULT_OK. The start comes in through
 * setStart, either from readCallStart on the launching intent or from SelectAddressActivity under
 * request 10. The destination comes back under request 1 and can only be picked once the start has
 * set depCityId. Past passengers are read from MMKV into history, shown with a trailing clear row,
 * and written back by saveHistory just before the result is set.
 */
package com.soltafen.user.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.isPhone
import com.amap.api.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.soltafen.user.models.CallOrderBody
import com.soltafen.user.models.HistoryUser
import com.soltafen.user.response.Const
import com.soltafen.user.ui.SelectAddressActivity
import com.soltafen.user.ui.readCallStart
import com.soltafen.user.ui.special_car.adapters.CallHistoryUserAdapter
import com.soltafen.user.ui.special_line.dialogs.SelectTimeDialog
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_call4_other.*
import org.jetbrains.anko.startActivityForResult

/**
 * 为他人叫车：乘车人、出发地、目的地与出发时间，确认后以"data_call_body"返回。
 * Passengers called for are remembered under Const.CALL_HISTORY, newest first, at most 10.
 */
class Call4OtherActivity : TitleActivity() {

    /**
     * Shared by every picker and by confirm; each field is filled where its value arrives, so the
     * body is complete only after both addresses are chosen.
     */
    private val body = CallOrderBody()
    /**
     * City name of the start, sent with depCityId to both address pickers; empty until a start is
     * set.
     */
    private var startCity = ""
    private val history = ArrayList<HistoryUser>()
    private val historyAdapter by lazy { CallHistoryUserAdapter(history) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call4_other)
        title = "为他人叫车"
        // setStart is handed over as the callback, so a start supplied here fills the body and the
        // label the same way a picked one does.
        intent.readCallStart(body, ::setStart)
        rv_history.layoutManager = LinearLayoutManager(this)
        rv_history.adapter = historyAdapter
        historyAdapter.setOnItemClickListener { _, position ->
            val user = history[position]
            // The grey type-2 row at the end clears the list.
            if (user.type == 2) {
                // Deleting the key and reloading leaves history empty, and loadHistory adds no
                // clear row to an empty list, so the list then shows nothing.
                MMKV.defaultMMKV().removeValueForKey(Const.CALL_HISTORY)
                loadHistory()
            } else {
                // A normal row only fills the two fields; nothing is sent until confirm.
                et_name.setText(user.name)
                et_phone.setText(user.phone)
            }
        }
        tv_start_address.setOnClickListener {
            startActivityForResult<SelectAddressActivity>(10, "type" to 0, "endCityId" to body.depCityId, "endCity" to startCity)
        }
        tv_end_address.setOnClickListener {
            // depCityId stays empty until setStart runs, so the destination can only be picked
            // after a start.
            if (body.depCityId.isEmpty()) {
                Toast.makeText(this, "请先选择出发地址", Toast.LENGTH_SHORT).show()
            } else {
                startActivityForResult<SelectAddressActivity>(1, "type" to 1, "endCityId" to body.depCityId, "endCity" to startCity)
            }
        }
        tv_time.setOnClickListener {
            val dialog = SelectTimeDialog()
            dialog.setCallback { _, list ->
                if (list != null) {
                    // Only a non-null pick marks the order as booked; the first entry is the text
                    // shown, the second is stored as ridingTime.
                    body.isBooking = 1
                    body.ridingTimeShow = list[0]
                    body.ridingTime = list[1]
                    tv_time.text = list[0]
                }
            }
            dialog.show(supportFragmentManager, "time")
        }
        tv_confirm.setOnClickListener { confirm() }
        loadHistory()
    }

    private fun loadHistory() {
        history.clear()
        // With no stored list the default comes back and parsing is skipped, leaving history
        // empty.
        val json = MMKV.defaultMMKV().decodeString(Const.CALL_HISTORY, "")
        if (!json.isNullOrEmpty()) {
            history.addAll(Gson().fromJson<ArrayList<HistoryUser>>(json, object : TypeToken<ArrayList<HistoryUser>>() {}.type))
        }
        if (history.isNotEmpty()) {
            // The clear row is added only when there is at least one passenger, so it always sits
            // last.
            history.add(HistoryUser("清空历史记录").apply { type = 2 })
        }
        historyAdapter.notifyDataSetChanged()
    }

    private fun saveHistory(name: String, phone: String) {
        // Drops the clear row and any entry with the same phone, so a number is stored once; e.g.
        // [A, B] followed by saving B's phone gives [B, A].
        val list = ArrayList(history.filter { it.type != 2 && it.phone != phone })
        list.add(0, HistoryUser(name).apply { this.phone = phone })
        // Only the newest 10 are kept; an 11th passenger pushes the oldest one out.
        MMKV.defaultMMKV().encode(Const.CALL_HISTORY, Gson().toJson(list.take(10)))
    }

    private fun confirm() {
        val phone = et_phone.text.toString().trim()
        val name = et_name.text.toString().trim()
        // Checks run in this order and only the first failure is shown; the name is not checked
        // and may be empty.
        val msg = when {
            phone.isEmpty() -> getString(R.string.error_phone_empty)
            !phone.isPhone() -> getString(R.string.error_phone_format)
            body.depCityId.isEmpty() -> "请先选择出发地址"
            body.destAddress.isEmpty() -> "请选择目的地"
            else -> null
        }
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }
        body.linkman = name
        body.linkphone = phone
        // History is written only after every check has passed.
        saveHistory(name, phone)
        setResult(Activity.RESULT_OK, Intent().putExtra("data_call_body", body))
        finish()
    }

    private fun setStart(name: String, latLng: LatLng, city: String, cityId: String) {
        body.depAddress = name
        body.depLat = latLng.latitude
        body.depLon = latLng.longitude
        body.depCityId = cityId
        startCity = city
        tv_start_address.text = name
    }

    // 出发地(10)、目的地(1)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        // A missing latLng becomes 0,0 rather than failing.
        val latLng = data.getParcelableExtra("latLng") ?: LatLng(0.0, 0.0)
        // Cancelled or empty results were already dropped above; only the start request also
        // carries "code" into body.cityCode.
        if (requestCode == 10) {
            setStart(data.getStringExtra("name") ?: "", latLng, data.getStringExtra("city") ?: "", data.getStringExtra("cityId") ?: "")
            body.cityCode = data.getStringExtra("code") ?: ""
        } else if (requestCode == 1) {
            body.destAddress = data.getStringExtra("name") ?: ""
            body.destLat = latLng.latitude
            body.destLon = latLng.longitude
            body.destCityId = data.getStringExtra("cityId") ?: ""
            tv_end_address.text = body.destAddress
        }
    }
}
