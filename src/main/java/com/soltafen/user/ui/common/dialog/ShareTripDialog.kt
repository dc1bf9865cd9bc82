/*
 * A bottom-anchored share sheet: tapping WeChat or QQ requests a share link for the order whose id
 * came in the arguments, then passes that link to ShareUtils.shareWeb with text built from the
 * argument Order's driver details. Both the id and the Order are read lazily from the arguments
 * bundle. Any finished, failed or cancelled share closes the sheet.
 */
package com.soltafen.user.ui.common.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.applySchedulers
import com.google.gson.JsonPrimitive
import com.share.util.ShareUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ShareTripDialog : BaseDialogFragment<String>() {
    private val type: Int by lazy {
        arguments?.getInt("type", 0) ?: 0
    }

    /**
     * A missing "id" becomes an empty string, and that empty value is still sent as orderId.
     */
    private val id: String by lazy {
        arguments?.getString("id") ?: ""
    }

    /**
     * First evaluated only inside the success callback, so the cast runs after the link arrives; a
     * bundle without an Order under "data" fails at that point.
     */
    private val order: Order by lazy {
        arguments?.getSerializable("data") as Order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built, for the frameless style to take
        // effect.
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set here because the dialog's window exists by now; width fills the screen, height fits
        // the content.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FrameLayout>(R.id.fl_wechat).setOnClickListener { share(SHARE_MEDIA.WEIXIN) }
        view.findViewById<FrameLayout>(R.id.fl_qq).setOnClickListener { share(SHARE_MEDIA.QQ) }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }

    private fun share(platform: SHARE_MEDIA) {
        showDialog()
        ApiEndpoints.apiService.get(ApiEndpoints.shareOrderUrl, mapOf("orderId" to id))
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this@ShareTripDialog) {
                override fun onSuccess(resp: JsonPrimitive?, msg: String?) {
                    // A null link skips sharing and leaves the sheet open.
                    resp?.let {
                        // Nullable values print as "null" in the templates, e.g. a missing
                        // driverInfo yields "车牌号为null".
                        ShareUtils.shareWeb(activity, platform,
                            "我正在使用${context?.getString(R.string.app_name)},车牌号为${order.driverInfo?.vehicleNo},车主为${order.driverInfo?.driverName}",
                            order.stateStr(), it.asString,
                            object : UMShareListener {
                                override fun onResult(share_media: SHARE_MEDIA?) {
                                    dismiss()
                                }

                                override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
                                    dismiss()
                                }

                                override fun onCancel(share_media: SHARE_MEDIA?) {
                                    dismiss()
                                }

                                // Starting a share does not dismiss; only the three outcome
                                // callbacks above do.
                                override fun onStart(share_media: SHARE_MEDIA?) {
                                }
                            })
                    }
                }

                override fun showToast() = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
