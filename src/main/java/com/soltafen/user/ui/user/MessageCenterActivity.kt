/*
 * Shows notices (page 0) and chats (any other page) in a ViewPager tied to a tab strip, and lets
 * the user clear the visible tab after a confirm dialog. Clearing notices posts the stored userId
 * to "message/clear". On success, ClearMessagesSubscriber shows a toast and refreshes the attached
 * NoticeMessageFragment. Clearing chats sends no request and only pull-down-refreshes the attached
 * ChatMessageFragment instances.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.fragments.ChatMessageFragment
import com.soltafen.user.ui.user.fragments.NoticeMessageFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_message_center.*
import org.jetbrains.anko.support.v4.withArguments

class MessageCenterActivity : BaseActivity() {

    /**
     * Read once on first use. If the "userId" key was never stored, this is null, and that null is
     * still put into the request map.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * The length of this array sets the page count, so a third title would add another
     * ChatMessageFragment page.
     */
    private val titles by lazy { resources.getStringArray(com.velrero.user.R.array.message_center_tabs) }
    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int) = if (position == 0) NoticeMessageFragment() else ChatMessageFragment()
            override fun getCount() = titles.size
            override fun getPageTitle(position: Int) = titles[position]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)
        mViewPager.apply {
            // Keeping as many pages alive as there are tabs means both fragments stay attached, so
            // the fragment loops below can find either one even while it is off screen.
            offscreenPageLimit = titles.size
            adapter = pageAdapter
        }
        immersionBar.run {
            init()
        }
        mTabLayout.apply {
            setViewPager(mViewPager)
            setIndicatorHeight(0f)
            setTextSelectColor(ContextCompat.getColor(this@MessageCenterActivity,com.velrero.user.R.color.routing_preference_text_selector_night))
        }
        tv_back.setOnClickListener {
            onBackPressed()
        }
        tv_clear.setOnClickListener {
            // The tab is captured when the button is tapped, so the callback acts on that tab even
            // if the user swipes while the dialog is open.
            val position = mViewPager.currentItem
            ConfirmDialogFragment().apply {
                withArguments(
                    "msg" to if (position == 0) "您确定要清空所有公告消息吗？" else "您确定要清空所有聊天消息吗？",
                    "left" to "点错,不删除"
                )
                // Only index 1 triggers clearing; any other index leaves messages as they are.
                setCallback { index, _ ->
                    if (index == 1) {
                        if (position == 0) {
                            clearMessages()
                        } else {
                            // 拉下刷新就行
                            supportFragmentManager.fragments?.forEach {
                                if (it is ChatMessageFragment) it.pullDownRefresh()
                            }
                        }
                    }
                }
            }.show(supportFragmentManager, "clear")
        }
    }

    private fun clearMessages() {
        showDialog()
        ApiEndpoints.apiService.post(
            "message/clear",
            mapOf("userId" to userId).toRequestBody()
        ).applySchedulers().subscribe(
            ClearMessagesSubscriber(
                true, this, this,this
            )
        )
    }

    class ClearMessagesSubscriber(
        private val toastEnabled: Boolean, baseView: BaseView,
        view: BaseView, private val activity: MessageCenterActivity) :
        RespSubscriber<JsonObject>(view) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(activity, "清除成功", Toast.LENGTH_SHORT).show()
            // Refreshing the notice list after the server clear reloads it, so removed notices
            // disappear from the screen.
            activity.supportFragmentManager.fragments?.forEach {
                if (it is NoticeMessageFragment) it.pullDownRefresh()
            }
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * Reports the flag given at construction, which clearMessages always sets to true.
         */
        override fun showToast(): Boolean {
            return toastEnabled
        }

    }

}
