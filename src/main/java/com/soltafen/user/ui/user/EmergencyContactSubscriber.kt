/*
 * Marks on the safe-center activity whether an emergency contact exists, based on the list the
 * response returns. A null or empty list sets emergencyAdded to false and shows the red "尚未添加"
 * label, while any entry sets it to true and shows "已添加" in color_b0b.
 */
package com.soltafen.user.ui.user

import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import java.util.ArrayList

class EmergencyContactSubscriber(private val toast: Boolean, private val baseView: BaseView, view: BaseView, private val activity: SafeCenterActivity) : RespSubscriber<Any>(view) {
    override fun onSuccess(resp: Any?, msg: String?) {
        // Only the list's emptiness matters here, so its elements are never read or cast.
        val jsonArray = resp as ArrayList<*>?
        if (jsonArray == null || jsonArray.isEmpty()) {
            activity.emergencyAdded = false
            activity.findViewById<TextView>(R.id.tv_emergency_contact1).text = "尚未添加"
            activity.findViewById<TextView>(R.id.tv_emergency_contact1).setTextColor(ContextCompat.getColor(activity, R.color.red))
        } else {
            activity.emergencyAdded = true
            activity.findViewById<TextView>(R.id.tv_emergency_contact1).text = "已添加"
            activity.findViewById<TextView>(R.id.tv_emergency_contact1).setTextColor(ContextCompat.getColor(activity, R.color.color_b0b))
        }
    }

    /**
     * Returns the constructor flag that decides whether toasts are shown.
     */
    override fun showToast(): Boolean {
        return toast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
