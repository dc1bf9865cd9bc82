/*
 * Presents the terms and privacy consent sheet. Its two links open WebViewActivity at addresses
 * built from app settings, and accepting records consent in MMKV and reports to the listener. The
 * settings list comes from the application cache when present, otherwise from a request whose
 * PolicySubscriber fills that cache and calls back into refreshData. Until either path completes,
 * lawUrl and privacyUrl stay empty.
 */
package com.soltafen.user.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.activity.WebViewActivity
import com.tencent.mmkv.MMKV
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.AppSetting
import com.soltafen.user.net.ApiEndpoints
import com.velrero.user.R
import org.jetbrains.anko.internals.AnkoInternals
import cn.kt.baselib.utils.applySchedulers

class LegalPolicyDialog : BaseDialogFragment<String>() {
    /**
     * Relative paths appended to ApiEndpoints.baseUrl; while still empty, a tap opens baseUrl by
     * itself.
     */
    private var lawUrl = ""
    private var privacyUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(
                DialogFragment.STYLE_NO_FRAME,
                R.style.Dialog
        )
    }

    /**
     * Window settings need the dialog instance, which exists by this point: the dialog spans the
     * full width and is pinned to the bottom, and neither back presses nor outside touches dismiss
     * it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.let { dialog ->
            dialog.window?.apply {
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.BOTTOM)
            }
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.dialog_legal_provisions_privacy_policies, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Close and cancel only dismiss, so the listener receives no result and the consent flag
        // is not written.
        requireView().findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.tv_legal).setOnClickListener {
            AnkoInternals.internalStartActivity(
                    requireActivity(), WebViewActivity::class.java,
                    arrayOf(
                            "url" to ApiEndpoints.baseUrl + lawUrl,
                            "title" to "用户协议"
                    )
            )
        }

        requireView().findViewById<TextView>(R.id.tv_privacy).setOnClickListener {
            AnkoInternals.internalStartActivity(
                    requireActivity(), WebViewActivity::class.java,
                    arrayOf(
                            "url" to ApiEndpoints.baseUrl + privacyUrl,
                            "title" to "隐私政策"
                    )
            )
        }

        requireView().findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            // The flag is written before the listener is notified, so a listener that reads it
            // already sees true.
            MMKV.defaultMMKV().encode("privacyPolicies", true)

            // 1 reports that the user accepted
            listener?.onResult(1, "")

            dismiss()
        }

        // Reuse the settings cached by the application, otherwise fetch them
        (activity?.application as? CApplication)?.let {
            // An empty cached list counts as missing and leads to a request; the return skips that
            // request once cached values are applied.
            if (it.appSetting.isNotEmpty()) {
                refreshData(it.appSetting)
                return
            }
        }
        loadSettings()
    }

    private fun loadSettings() {
        ApiEndpoints.apiService.post("more/queryAppSet").applySchedulers()
                .subscribe(PolicySubscriber(true, this@LegalPolicyDialog))
    }

    /**
     * Copies the list and keeps the valueStr of entries keyed lawH5 and userPrivacyPolicy. A later
     * duplicate key overwrites an earlier one, a null valueStr becomes empty, and a null list
     * leaves both paths unchanged.
     */
    internal fun refreshData(list: ArrayList<AppSetting>?) {
        list?.let { setting ->
            ArrayList(setting)
        }?.forEach {
            if (it.keyStr == "lawH5") {
                lawUrl = it.valueStr ?: ""
            } else if (it.keyStr == "userPrivacyPolicy") {
                privacyUrl = it.valueStr ?: ""
            }
        }
    }
}
