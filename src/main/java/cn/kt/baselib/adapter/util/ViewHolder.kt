/*
 * A RecyclerView holder that finds child views of its row by id once and keeps them in a
 * SparseArray. Its short setters for text, clicks and images are all built on that lookup.
 */
package cn.kt.baselib.adapter.util

import android.net.Uri
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    /** The child view with [id], looked up once per row. */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(@IdRes id: Int): T {
        var v = views[id]
        // A null entry, whether never looked up or not found, is searched again on each call.
        if (v == null) {
            v = itemView.findViewById(id)
            views.put(id, v)
        }
        // The cast is unchecked, so asking for the wrong view type fails only where the caller
        // uses the result.
        return v as T
    }

    fun setText(@IdRes id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setText(@IdRes id: Int, text: CharSequence?, type: TextView.BufferType) {
        getView<TextView>(id).setText(text, type)
    }

    fun setOnClickListener(@IdRes id: Int, listener: View.OnClickListener?) {
        getView<View>(id).setOnClickListener(listener)
    }

    /** Loads [url] into an image view (a Fresco drawee view loads it itself); null clears it. */
    fun setImageUrl(@IdRes id: Int, url: String?) {
        getView<ImageView>(id).setImageURI(if (url.isNullOrEmpty()) null else Uri.parse(url))
    }
}
