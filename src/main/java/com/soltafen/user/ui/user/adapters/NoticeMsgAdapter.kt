/*
 * Binds NoticeMsg rows that are either system messages (isMessage == 1) or platform announcements,
 * deciding per row the unread dot, the type label, and whether a cover image is loaded. Each
 * branch sets visibility both ways, which keeps reused rows from carrying a dot or image over from
 * another item.
 */
package com.soltafen.user.ui.user.adapters

import android.view.View
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.formatDateText
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import com.facebook.drawee.view.SimpleDraweeView
import com.soltafen.user.models.NoticeMsg
import com.soltafen.user.net.ApiEndpoints
import com.velrero.user.R

class NoticeMsgAdapter(mData: ArrayList<NoticeMsg>) : HFRecyclerAdapter<NoticeMsg>(mData, R.layout.item_list_notice_msg) {
    override fun onBind(holder: ViewHolder, position: Int, data: NoticeMsg) {
        val where: View = holder.getView(R.id.tv_msg_state)

        val messageIsRead = data.messageIsRead
        val isMessage = data.isMessage
        // Messages (isMessage == 1) decide the unread dot from messageIsRead, and everything else
        // decides it from noticeIsRead. In both cases a value of 1 (read) hides the dot.
        if (messageIsRead == 1 && isMessage == 1) {
            where.hide()
        } else {
            val noticeIsRead = data.noticeIsRead
            if (noticeIsRead == 1 && isMessage != 1) {
                where.hide()
            } else {
                where.show()
            }

        }
        // The label is chosen by the same isMessage test as the dot and the image.
        holder.setText(R.id.tv_msg_type, if (isMessage == 1) "系统消息" else "平台公告")
        holder.setText(R.id.tv_content, data.title)
        holder.setText(R.id.tv_time, formatDateText(data.createTime))
        val imageView = holder.getView<SimpleDraweeView>(R.id.imageView)
        // Announcements show a cover through the Fresco SimpleDraweeView; system messages hide it.
        if (isMessage != 1){
            imageView.show()
            // Relative cover paths are resolved against the API base address
            if (data.coverPlan?.startsWith("http") == true) {
                val coverUrl = data.coverPlan
                imageView.setImageURI(coverUrl)
            } else {
                // For example a coverPlan of "img/a.png" loads baseUrl followed directly by that
                // path, with no separator added.
                val coverUrl = ApiEndpoints.baseUrl + data.coverPlan
                imageView.setImageURI(coverUrl)
            }

        }else{
            imageView.hide()
        }
    }

}
