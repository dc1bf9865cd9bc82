/*
 * Handles the settings response for LegalPolicyDialog. On success it caches the list in the
 * application, storing an empty list for a null body, then passes the raw response to refreshData.
 * showToast returns the constructor flag.
 */
package com.soltafen.user.dialog

import com.soltafen.user.application.CApplication
import com.soltafen.user.models.AppSetting
import com.soltafen.user.net.RespSubscriber

class PolicySubscriber(
        private val showToast: Boolean,
        private val dialog: LegalPolicyDialog
) : RespSubscriber<ArrayList<AppSetting>>(dialog) {
    override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
        (dialog.activity?.application as? CApplication)?.let {
            it.appSetting = resp ?: arrayListOf()
        }
        dialog.refreshData(resp)
    }

    override fun showToast() = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
