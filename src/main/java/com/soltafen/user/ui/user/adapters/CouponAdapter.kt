/*
 * Binds Coupon items into coupon cards. The coupon type sets the selected states of the background
 * and the state icon. serviceModuleIds picks the title and usage-limit texts. The expiry date,
 * amount and minimum spend are formatted into text. Tapping tv_delete passes the bound position to
 * the item click listener.
 */
package com.soltafen.user.ui.user.adapters

import android.view.View
import android.widget.ImageView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.SpannableBuilder
import com.soltafen.user.models.Coupon
import com.velrero.user.R
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.formatMoney

/**
 * @Class: CouponAdapter
 */
class CouponAdapter(
    mData: ArrayList<Coupon>
) : HFRecyclerAdapter<Coupon>(
    mData, R.layout.item_list_coupon
) {

    override fun onBind(holder: ViewHolder, position: Int, data: Coupon) {
        val rl_bg = holder.getView<View>(R.id.rl_bg)
        val iv_state: ImageView = holder.getView(R.id.iv_state)
        // Type 0 hides the icon and selects the background. Type 1 shows an unselected icon on an
        // unselected background. Any other type shows a selected icon on an unselected background.
        // Each branch sets rl_bg, so recycled cards do not keep a stale background.
        if (data.type == 0) {
            iv_state.hide()
            rl_bg.isSelected = true
        } else if (data.type == 1) {
            iv_state.isSelected = false
            rl_bg.isSelected = false
            iv_state.show()
        } else {
            iv_state.show()
            iv_state.isSelected = true
            rl_bg.isSelected = false
        }
        //优惠券适用的类别：0平台 1专线车 2快车 3出租车
        when (data.serviceModuleIds ?: "3") {
            "0" -> {
                holder.setText(R.id.tv_name, "通用优惠券")
                holder.setText(R.id.tv_type_limit, "平台通用")
            }
            "1" -> {
                holder.setText(R.id.tv_name, "专线车优惠券")
                holder.setText(R.id.tv_type_limit, "仅限专线车使用")
            }
            "2" -> {
                holder.setText(R.id.tv_name, "快车优惠券")
                holder.setText(R.id.tv_type_limit, "仅限快车使用")
            }
            "3" -> {
                holder.setText(R.id.tv_name, "出租车优惠券")
                holder.setText(R.id.tv_type_limit, "仅限出租车使用")
            }
            else -> {
                holder.setText(R.id.tv_name, "出租车优惠券")
                holder.setText(R.id.tv_type_limit, "仅限出租车使用")
            }
        }
        // expiryDate is parsed and then re-formatted to year-month-day, which drops any time part.
        holder.setText(R.id.tv_deadline,
            "有效期至 ${DateUtils.formatDate(DateUtils.parseDate(data.expiryDate), "yyyy-MM-dd")}")
        // The size(0, 1, 14) call targets the first character of the text, which is the ¥ sign,
        // leaving the amount digits unchanged.
        holder.setText(R.id.tv_price,
            SpannableBuilder("¥${data.money.formatNumber("##.##")}")
                .size(0, 1, 14)
                .build()
        )
        // fullMoney is the minimum spend, formatted with formatMoney inside the availability text.
        holder.setText(R.id.tv_limit_price, "满${data.fullMoney.formatMoney()}元可用")
        holder.setOnClickListener(R.id.tv_delete, View.OnClickListener {
            mOnItemClickListener?.onItemClick(it, position)
        })
    }
}
