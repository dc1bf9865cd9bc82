/*
 * Reuses the emergency-contact edit screen to add a new contact. It retitles the page, hides
 * delete, and points the confirm button at the add endpoint.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

/**
 * The edit form without a contact: the same checks (check), saved through "userEmergencyContact/add".
 */
class AddEmergencyContactActivity : EditEmergencyContactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("添加紧急联系人")
        findViewById<View>(R.id.tv_delete).gone()
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // The request is sent only from check's callback, with the params that check supplies,
            // and the wait dialog is shown just before it.
            check { params ->
                showDialog()
                ApiEndpoints.apiService.post("userEmergencyContact/add", params.toRequestBody()).applySchedulers()
                    .subscribe(SaveSubscriber(true, this, this, this))
            }
        }
    }
}
