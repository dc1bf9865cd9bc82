/*
 * Shows or hides the home screen's message badge according to the unread count.
 */
package com.soltafen.user.fragments

import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber
import kotlinx.android.synthetic.main.fragment_main.*

/**
 * "message/isTip" answers the number of unread messages; the badge shows while there are any.
 */
class MessageTipSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        view2: BaseView,
        baseView: BaseView,
        private val fragment: MainFragment
) : RespSubscriber<Int>(baseView) {
    override fun onSuccess(data: Int?, msg: String?) {
        // The synthetic view is null once the fragment's view is gone, so a late response is
        // ignored.
        val badge = fragment.tv_msg_state ?: return
        // A null count reads as 0, and back mode always hides the badge.
        if ((data ?: 0) > 0 && !fragment.isBackMode) badge.show() else badge.hide()
    }

    override fun showToast() = showToast
}
