/*
 * Lists the local chat conversations held by the Hyphenate chat client, with the newest last
 * message first and an empty view when none remain. Data loads when the fragment first becomes
 * visible and again on pull-down refresh. Both paths only re-read the local store.
 */
package com.soltafen.user.ui.user.fragments

import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.soltafen.user.ui.user.adapters.ConversationAdapter
import com.velrero.user.R

/**
 * 聊天消息：环信本地会话列表，最近的在前
 */
class ChatMessageFragment : RecyclerFragment() {
    private val mConversations = arrayListOf<EMConversation>()
    private val conversationAdapter by lazy { ConversationAdapter(mConversations) }

    override fun setAdapter() = conversationAdapter

    override fun getMode() = SwipeRefreshRecyclerLayout.Mode.Top

    override fun onFirstVisibleToUser() {
        setEmptyView(msg = "您当前没有聊天消息", imgId = R.mipmap.empty_msg)
        loadConversations()
    }

    private fun loadConversations() {
        mConversations.clear()
        mConversations.addAll(EMClient.getInstance().chatManager().allConversations.values
            .filter { it.allMsgCount > 0 }
            .sortedByDescending { it.lastMessage.msgTime })
        conversationAdapter.notifyDataSetChanged()
        // Refreshing is ended right here because the load is synchronous and there is no callback
        // to end it later.
        recyclerLayout.setRefreshing(false)
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        loadConversations()
    }
}
