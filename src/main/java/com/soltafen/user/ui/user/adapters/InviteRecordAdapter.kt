/*
 * Binds InviteRecord rows with avatar, nickname plus formatePhone output, time and amount; when
 * built with type 1 it also adds a hint naming parentUser in color. The type is fixed at
 * construction, so one adapter shows the hint on every row or on none.
 */
package com.soltafen.user.ui.user.adapters

import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.SpannableBuilder
import cn.kt.baselib.utils.formatNumber
import com.soltafen.user.response.formatePhone
import com.soltafen.user.models.InviteRecord
import com.velrero.user.R
import org.jetbrains.anko.dip

class InviteRecordAdapter(mData: ArrayList<InviteRecord>, val type: Int = 0) : HFRecyclerAdapter<InviteRecord>(mData, R.layout.item_user_list_invite_record) {
    override fun onBind(holder: ViewHolder, position: Int, data: InviteRecord) {
        // Only the first row gets a top margin
        val params = holder.itemView.layoutParams
        if (params is ViewGroup.MarginLayoutParams) {
            if (position == 0) {
                params.topMargin = context.dip(8)
            } else {
                params.topMargin = 0
            }
        }
        holder.setImageUrl(R.id.headView, data.avatar)
        val content = "${data.nickName} ${data.phone.formatePhone()}"
        holder.setText(R.id.tv_name, content)
        holder.setText(R.id.tv_time, data.time)
        holder.setText(R.id.tv_money, "¥${data.money.formatNumber()}")
        val tvHint = holder.getView<TextView>(R.id.tv_type)
        if (type == 1) {
            val content = "通过${data.parentUser}邀请"
            val spannableBuilder = SpannableBuilder(content)
            // Indices 2 to length - 2 skip the two-character prefix and suffix, e.g. parentUser
            // "Ann" gives a 7-character string and the range 2 to 5, covering the name.
            spannableBuilder.color(context, 2, content.length - 2, com.velrero.user.R.color.routing_preference_text_selector_night)
            tvHint.text = spannableBuilder.build()

        } else {
            // Cleared explicitly so a reused view never keeps an earlier hint.
            tvHint.text = ""
        }
    }

}
