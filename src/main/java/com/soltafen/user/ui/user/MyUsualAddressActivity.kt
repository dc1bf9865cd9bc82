/*
 * Shows the user's saved home and company addresses and opens SetUsualAddressActivity to edit
 * either one. On create, and again whenever that screen returns RESULT_OK, the address list is
 * posted for the userId read from MMKV. AddressListSubscriber then sorts each returned entry by
 * its tag into homeAddress or comAddress and writes its address text to the matching view. The
 * click handlers read those fields, so before the first load finishes they pass empty strings.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.Address
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_my_usual_address.*
import org.jetbrains.anko.startActivityForResult

class MyUsualAddressActivity : TitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private var comAddress: Address? = null
    private var homeAddress: Address? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_usual_address)
        setTitle("常用地址设置")

        rl_home.setOnClickListener {
            // If homeAddress or one of its fields is null, that extra is an empty string; request
            // code and type 0 mark home.
            val id = if (homeAddress != null) homeAddress?.id ?: "" else ""
            val city = if (homeAddress != null) homeAddress?.city ?: "" else ""
            val cityId = if (homeAddress != null) homeAddress?.cityId ?: "" else ""
            startActivityForResult<SetUsualAddressActivity>(0, "type" to 0, "id" to id, "cname" to city, "cid" to cityId)
        }
        rl_company.setOnClickListener {
            // Request code and type 1 mark company; the extras fall back to empty strings the same
            // way.
            val id = if (comAddress != null) comAddress?.id ?: "" else ""
            val city = if (comAddress != null) comAddress?.city ?: "" else ""
            val cityId = if (comAddress != null) comAddress?.cityId ?: "" else ""
            startActivityForResult<SetUsualAddressActivity>(1, "type" to 1, "id" to id, "cname" to city, "cid" to cityId)
        }

        showDialog()
        loadUsualAddresses()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //更新常用地址数据
        if (resultCode == Activity.RESULT_OK) {
            loadUsualAddresses()
        }
    }

    private fun loadUsualAddresses() {
        val params = mapOf("userId" to userId)
        ApiEndpoints.apiService.post("userUsualAddress/list", params.toRequestBody()).applySchedulers()
            .subscribe(
                AddressListSubscriber(
                    true,
                    this,
                    this,
                    this
                )
            )
    }

    /**
     * The activity is passed in three times: as the loading view, as the base view, and as the
     * target whose fields and text views get filled.
     */
    class AddressListSubscriber(
        private val toastEnabled: Boolean,
        private val loadingView: BaseView,
        view: BaseView,
        private val activity: MyUsualAddressActivity
    ) : RespSubscriber<ArrayList<Address>>(view) {
        override fun onSuccess(resp: ArrayList<Address>?, msg: String?) {
            // A null list changes nothing, and entries with other tags are ignored. If two entries
            // share a tag, the later one wins. Fields are not cleared first, so an address missing
            // from a new response keeps its old text.
            resp?.forEach {
                if (it.tagName == "家") {
                    activity.homeAddress = it
                    activity.tv_home_address.text = activity.homeAddress?.address
                } else if (it.tagName == "公司") {
                    activity.comAddress = it
                    activity.tv_company_address.text = activity.comAddress?.address
                }
            }
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * Returns the flag given at construction; loadUsualAddresses passes true.
         */
        override fun showToast(): Boolean {
            return toastEnabled
        }
    }
}
