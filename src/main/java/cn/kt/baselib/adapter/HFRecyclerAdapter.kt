/*
 * Lays header views, then mData rows, then footer views into one list by overriding the count,
 * view types and binding of BaseRecyclerAdapter. Data rows go through the base class, with
 * dataOffset equal to the header count. Header and footer rows each get an empty FrameLayout, and
 * on bind the wanted view is moved into it. With 2 headers, 3 items and 1 footer, the count is 6:
 * positions 0 and 1 are headers, 2 to 4 are items 0 to 2, and 5 is footer 0.
 */
package cn.kt.baselib.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import cn.kt.baselib.adapter.util.ViewHolder

/** [BaseRecyclerAdapter] with header views before the data and footer views after it. */
abstract class HFRecyclerAdapter<T>(mData: ArrayList<T>, @LayoutRes layoutId: Int) :
    BaseRecyclerAdapter<T>(mData, layoutId) {
    private val headers = ArrayList<View>()
    private val footers = ArrayList<View>()

    /** Adds [view] once; adding it again does nothing. */
    fun addHeaderView(view: View) {
        if (headers.contains(view)) return
        headers.add(view)
        // Adding a header shifts the position of every data row by one, so the whole list is
        // refreshed.
        notifyDataSetChanged()
    }

    fun removeHeaderView(view: View) {
        if (headers.remove(view)) notifyDataSetChanged()
    }

    fun addFooterView(view: View) {
        if (footers.contains(view)) return
        footers.add(view)
        notifyDataSetChanged()
    }

    fun removeFooterView(view: View) {
        if (footers.remove(view)) notifyDataSetChanged()
    }

    override fun dataOffset() = headers.size

    override fun getItemCount() = headers.size + super.getItemCount() + footers.size

    override fun getItemViewType(position: Int) = when {
        position < headers.size -> TYPE_HEADER
        // Positions past the headers and all data rows are footers.
        position >= headers.size + super.getItemCount() -> TYPE_FOOTER
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == TYPE_ITEM) return super.onCreateViewHolder(parent, viewType)
        // Headers and footers are put into a fresh frame on bind, so one view can move between
        // rows (or be removed and added again) without having two parents.
        val frame = FrameLayout(parent.context)
        frame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(frame)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == TYPE_ITEM) return super.onBindViewHolder(holder, position)
        val view = if (type == TYPE_HEADER) headers[position] else footers[position - headers.size - super.getItemCount()]
        val frame = holder.itemView as FrameLayout
        if (view.parent === frame) return
        // A recycled frame may still hold another header or footer, and the view may sit in
        // another frame. Both are cleared first because addView fails on a view that already has a
        // parent.
        frame.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        frame.addView(view)
    }

    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_HEADER = 1
        const val TYPE_FOOTER = 2
    }
}
