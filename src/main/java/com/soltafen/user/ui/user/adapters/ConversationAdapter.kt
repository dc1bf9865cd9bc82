/*
 * Binds each EMConversation into a chat-list row. EaseUserUtils fills the name and avatar from the
 * conversation id. An unread badge appears only when the unread count is positive. The last
 * message supplies the preview text and the time. The preview digest goes through
 * EaseSmileUtils.getSmiledText and is set as SPANNABLE text so the spans it returns are kept.
 */
package com.soltafen.user.ui.user.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.DateUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.hyphenate.easeui.utils.EaseSmileUtils
import com.hyphenate.easeui.utils.EaseUserUtils
import com.velrero.user.R
import java.util.ArrayList
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.show

/**
 * @Class: ConversationAdapter
 */
class ConversationAdapter(
    mData: ArrayList<EMConversation>
) : HFRecyclerAdapter<EMConversation>(mData, R.layout.item_list_conversation) {

    override fun onBind(holder: ViewHolder, position: Int, data: EMConversation) {
        val headView: SimpleDraweeView = holder.getView(R.id.headView)
        val tv_name: TextView = holder.getView(R.id.tv_name)
        // The name and the avatar are both looked up from conversationId alone. Nothing else on
        // the conversation affects them.
        EaseUserUtils.setUserInfo(data.conversationId(), tv_name, headView)
        val tv_unRead: TextView = holder.getView(R.id.tv_unRead)
        // Both branches set visibility, so a badge left over from a recycled row is never shown.
        // gone removes the badge from the layout, not just from view.
        if (data.unreadMsgCount > 0) {
            tv_unRead.text = "${data.unreadMsgCount}"
            tv_unRead.show()
        } else {
            tv_unRead.gone()
        }
        // lastMessage is read only when the conversation holds messages; otherwise tv_content and
        // tv_time are cleared, as the row may be recycled.
        if (data.allMsgCount != 0) {
            val lastMessage = data.lastMessage
            holder.setText(R.id.tv_content,
                EaseSmileUtils.getSmiledText(context, EaseCommonUtils.getMessageDigest(lastMessage, context)),
                TextView.BufferType.SPANNABLE)
            // Only hours and minutes are shown. For example, a message sent at 09:05 on any day
            // shows "09:05", with no date.
            holder.setText(R.id.tv_time, DateUtils.formatDate(lastMessage.msgTime, "HH:mm"))
        } else {
            holder.setText(R.id.tv_content, "")
            holder.setText(R.id.tv_time, "")
        }
    }

}
