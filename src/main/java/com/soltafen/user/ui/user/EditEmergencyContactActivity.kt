/*
 * Edits or deletes one emergency contact passed in through the intent, and sets whether trips are
 * shared with that contact automatically. onCreate loads the contact into the form through
 * refreshUI and wires the pickers. The pickers write into the shared fields start, end and
 * distance, which updateContact later reads along with the text fields and the switch. Save and
 * delete each post to the API, and on success their subscribers set RESULT_OK and finish the
 * activity. check runs the same validation as updateContact but hands the resulting map to a
 * caller-supplied callback instead of posting it.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.SpannableBuilder
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.models.Contact
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.getPhoneContacts
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.dialog.DistancePickerFragment
import com.soltafen.user.ui.user.dialog.TimeRangePickerFragment
import com.velrero.user.R
import org.jetbrains.anko.support.v4.withArguments
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.kt.baselib.utils.isPhone
import cn.kt.baselib.utils.log

open class EditEmergencyContactActivity : TitleActivity() {

    /**
     * Read from the "data" extra. When it is null the form starts empty and the id sent to the
     * server is an empty string.
     */
    private var contact: Contact? = null

    /**
     * Holds one of distanceArray's entries as a string. "0" is what validation treats as no
     * distance chosen.
     */
    private var distance = "0"

    /**
     * Defaults that stay in place, giving the overnight range 20:00 to next-day 05:00, when the
     * contact has no validBeginTime.
     */
    private var start = "20:00"
    private var end = "05:00"

    /**
     * Order matters: a picker position and a distance_limit resource index both map into this
     * list, so all three must stay aligned.
     */
    private val distanceArray = arrayListOf("10", "20", "30", "0")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_emergency_contact)

        setTitle("编辑紧急联系人")

        // Must run before refreshUI, which reads this field to fill the form.
        contact = intent.getSerializableExtra("data") as Contact?

        findViewById<TextView>(R.id.tv_sure).text = "保存"
        findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            val dialog = ConfirmDialogFragment()
            dialog.withArguments("msg" to "您确定要删除紧急联系人吗？", "left" to "取消", "right" to "确定")
            // Only button 1 deletes; any other button just closes the dialog.
            dialog.setCallback { btn, _ ->
                if (btn == 1) {
                    deleteContact()
                }
            }
            dialog.show(supportFragmentManager, "delete")
        }

        // Runs before the switch listener below is attached, so refreshUI has to set the share
        // panel's visibility itself.
        refreshUI()

        findViewById<TextView>(R.id.tv_auto_share_trace).text =
            SpannableBuilder(getString(R.string.str_auto_share_trace)).size(0, 6, 16).color(
                this,
                0, 6,
                R.color.setting_radio_text_color_day_selector
            ).style(0, 6).build()

        // Keeps the time and distance settings visible only while sharing is on.
        findViewById<Switch>(R.id.sw_auto_share).setOnCheckedChangeListener { _, onOff ->
            if (onOff) findViewById<RelativeLayout>(R.id.rl_share_setting).visible()
            else findViewById<RelativeLayout>(R.id.rl_share_setting).gone()
        }

        findViewById<TextView>(R.id.tv_time1).setOnClickListener {
            val dialog = TimeRangePickerFragment()
            dialog.withArguments("start" to start, "end" to end)
            // The picker returns "start,end", for example "21:00,06:00", which is split into the
            // two shared fields.
            dialog.setCallback { _, value ->
                value?.let {
                    val timePair = value.split(",")
                    start = timePair[0]
                    end = timePair[1]
                    // This is a string comparison, which orders zero-padded "HH:mm" values
                    // correctly. For "20:00" and "05:00", start is later, so the label marks the
                    // end as next day. Equal times are treated the same way.
                    if (start >= end) {
                        findViewById<TextView>(R.id.tv_time1).text = "$start-次日$end"
                    } else {
                        findViewById<TextView>(R.id.tv_time1).text = "$start-$end"
                    }
                }
            }
            dialog.show(supportFragmentManager, "setd")
        }

        findViewById<TextView>(R.id.tv_distance1).setOnClickListener {
            val dialog = DistancePickerFragment()
            // position is used directly as an index into distanceArray, while the label shows the
            // picker's own text.
            dialog.setCallback { position, value ->
                distance = distanceArray[position]
                findViewById<TextView>(R.id.tv_distance1).text = value
            }
            dialog.show(supportFragmentManager, "sedd")
        }

        findViewById<TextView>(R.id.tv_choose_contact).setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            // Request code 33 is matched in onActivityResult to recognise this pick.
            startActivityForResult(intent, 33)
        }

        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            updateContact()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == 33 && data != null) {
            // getPhoneContacts yields the name at index 0 and the number at index 1. If it returns
            // null, the form is left untouched. Only the number is reformatted before it fills the
            // fields.
            getPhoneContacts(data.data)?.let {
                val name = it[0]
                val phone = CommonUtils.formatPhone(it[1])

                findViewById<EditText>(R.id.et_name).setText(name)
                findViewById<EditText>(R.id.et_phone).setText(phone)
            }
        }
    }

    private fun refreshUI() {
        findViewById<EditText>(R.id.et_name).setText(contact?.name)
        findViewById<EditText>(R.id.et_phone).setText(contact?.phone)

        // Sharing counts as on only when isShareOrder is exactly "1". A null contact or any other
        // value leaves the switch off.
        val flag = contact?.isShareOrder ?: ""
        findViewById<Switch>(R.id.sw_auto_share).isChecked = flag == "1"
        if (findViewById<Switch>(R.id.sw_auto_share).isChecked) findViewById<RelativeLayout>(R.id.rl_share_setting).visible()
        else findViewById<RelativeLayout>(R.id.rl_share_setting).gone()

        distance = contact?.vaildMile ?: "0"
        // Normalises the stored mileage so it matches distanceArray. For example, "20.0" becomes
        // 20.0, then 20, then "20", which gives index 1. Text that fails to parse falls back to
        // "0".
        distance = try {
            distance.toDouble().toInt().toString()
        } catch (e: Exception) {
            "0"
        }
        this.log("${contact?.vaildMile}---->$distance")
        val index = distanceArray.indexOf(distance)
        // A value not in distanceArray, such as "15", leaves the label unchanged, but distance
        // still keeps "15" and will be sent on save.
        if (index != -1) {
            val options = resources.getStringArray(R.array.distance_limit)
            findViewById<TextView>(R.id.tv_distance1).text = options[index]
        }

        // validEndTime is used only when a begin time exists. Otherwise the default pair is shown
        // with the next-day mark.
        if (!contact?.validBeginTime.isNullOrEmpty()) {
            start = contact?.validBeginTime ?: ""
            end = contact?.validEndTime ?: ""
            if (start >= end) {
                findViewById<TextView>(R.id.tv_time1).text = "$start-次日$end"
            } else {
                findViewById<TextView>(R.id.tv_time1).text = "$start-$end"
            }
        } else {
            findViewById<TextView>(R.id.tv_time1).text = "$start-次日$end"
        }
    }

    /**
     * Validates in order: name, phone presence, phone format, then a check against the user's own
     * phone stored in MMKV. The first failure shows a toast and nothing is sent.
     */
    private fun updateContact() {
        val name = findViewById<EditText>(R.id.et_name).text.toString()
        if (name.isEmpty()) {
            Toast.makeText(this, "联系人姓名不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, "联系人手机号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        if (!phone.isPhone()) {
            Toast.makeText(this, "联系人手机号格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        if (phone == MMKV.defaultMMKV().decodeString("userPhone")) {
            Toast.makeText(this, "不可以添加自己的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        val onOff = findViewById<Switch>(R.id.sw_auto_share).isChecked
        // With sharing on, at least one of a time range or a non-zero distance must be present.
        if (onOff && start.isEmpty() && distance == "0") {
            Toast.makeText(this, "请选择生效时间或距离", Toast.LENGTH_SHORT).show()
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val params = mutableMapOf("contactName" to name, "contactPhone" to phone, "userId" to userId)
        params["isShareOrder"] = if (onOff) "1" else "0"
        // The time and distance fields are sent only while sharing is on. With it off, only
        // isShareOrder "0" tells the server.
        if (onOff) {
            params["vaildMile"] = distance
            params["validBeginTime"] = start
            params["validEndTime"] = end
        }
        // Unlike check, this map carries the id, so the server updates the existing record.
        params["id"] = contact?.id ?: ""

        // Shows the progress dialog before the request. On success, SaveSubscriber finishes the
        // activity.
        showDialog()
        ApiEndpoints.apiService.post("userEmergencyContact/update", params.toRequestBody()).applySchedulers()
            .subscribe(SaveSubscriber(true, this, this, this))
    }

    /**
     * Sends only the id. An empty id goes out when no contact was passed in.
     */
    private fun deleteContact() {
        showDialog()
        ApiEndpoints.apiService.post("userEmergencyContact/delete", mapOf("id" to (contact?.id ?: "")).toRequestBody()).applySchedulers()
            .subscribe(DeleteSubscriber(true, this, this, this))
    }

    /**
     * Returns after the first failed check without calling next. On success it builds the same map
     * as updateContact but leaves out "id".
     */
    protected fun check(next: (Map<String, String?>) -> Unit) {
        val name = findViewById<EditText>(R.id.et_name).text.toString()
        if (name.isEmpty()) {
            Toast.makeText(this, "联系人姓名不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, "联系人手机号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        if (!phone.isPhone()) {
            Toast.makeText(this, "联系人手机号格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        if (phone == MMKV.defaultMMKV().decodeString("userPhone")) {
            Toast.makeText(this, "不可以添加自己的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        val onOff = findViewById<Switch>(R.id.sw_auto_share).isChecked
        if (onOff && start.isEmpty() && distance == "0") {
            Toast.makeText(this, "请选择生效时间或距离", Toast.LENGTH_SHORT).show()
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val params = mutableMapOf("contactName" to name, "contactPhone" to phone, "userId" to userId)
        params["isShareOrder"] = if (onOff) "1" else "0"
        if (onOff) {
            params["vaildMile"] = distance
            params["validBeginTime"] = start
            params["validEndTime"] = end
        }
        next(params)
    }

    /** Saving (update, or add in AddEmergencyContactActivity) closes the screen with RESULT_OK. */
    class SaveSubscriber(private val toast: Boolean, baseView: BaseView, view: BaseView,
                         private val activity: EditEmergencyContactActivity) : RespSubscriber<JsonObject>(view) {
        /**
         * Returns the flag given to the constructor. Both screens' save and delete calls pass
         * true.
         */
        override fun showToast() = toast

        override fun onSuccess(data: JsonObject?, msg: String?) {
            Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    /**
     * Mirrors SaveSubscriber, so the caller treats a deletion as a change and receives RESULT_OK.
     */
    class DeleteSubscriber(private val toast: Boolean, baseView: BaseView, view: BaseView,
                           private val activity: EditEmergencyContactActivity) : RespSubscriber<JsonObject>(view) {
        override fun showToast() = toast

        override fun onSuccess(data: JsonObject?, msg: String?) {
            Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
