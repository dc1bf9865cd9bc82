/*
 * Base for single-layout RecyclerView lists. onCreateViewHolder inflates layoutId into a
 * ViewHolder, and onBindViewHolder turns the adapter position into an index in mData by
 * subtracting dataOffset, then hands that item to the subclass's onBind. A click listener is
 * attached to every bound row. Subclasses that place rows before the data override dataOffset so
 * the indices stay right.
 */
package cn.kt.baselib.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import cn.kt.baselib.adapter.util.ViewHolder

/** A list over [mData], one [layoutId] row per item, with item clicks. */
abstract class BaseRecyclerAdapter<T>(protected val mData: ArrayList<T>, @LayoutRes private val layoutId: Int) :
    RecyclerView.Adapter<ViewHolder>() {

    fun interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    protected var mOnItemClickListener: OnItemClickListener? = null

    /** Set when the first row is created. */
    lateinit var context: Context
        private set

    /** [position] is the index in mData. */
    abstract fun onBind(holder: ViewHolder, position: Int, data: T)

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mOnItemClickListener = listener
    }

    /** Number of rows before the data (headers). */
    protected open fun dataOffset() = 0

    internal fun dataCount() = mData.size

    override fun getItemCount() = mData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Reading context before the first row is created throws, because the lateinit field is
        // not yet set.
        context = parent.context
        return ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With two headers, adapter position 2 maps to mData[0].
        val index = position - dataOffset()
        holder.itemView.setOnClickListener {
            // The position is read at click time, so rows moved since binding report correctly.
            val p = holder.adapterPosition - dataOffset()
            // The range check drops NO_POSITION and positions no longer backed by mData, such as a
            // row removed before its click was handled.
            if (p in mData.indices) mOnItemClickListener?.onItemClick(it, p)
        }
        onBind(holder, index, mData[index])
    }
}
