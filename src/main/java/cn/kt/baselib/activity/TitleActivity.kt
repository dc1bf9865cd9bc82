/*
 * Wraps each content layout in a shared title layout. Every setContentView overload first sets the
 * base title layout, then puts the caller's content into root_layout, then makes tv_left a back
 * button. setTitle writes to tv_title rather than the window title. The views are looked up
 * lazily, so they resolve only after setContentView has run.
 */
package cn.kt.baselib.activity

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import cn.kt.baselib.R
import org.jetbrains.anko.find

open class TitleActivity : BaseActivity() {
    val rootLayout: LinearLayout by lazy { find<LinearLayout>(R.id.root_layout) }
    protected open val titleLayout by lazy { find<View>(R.id.titleLayout) }
    protected open val tv_left by lazy { find<TextView>(R.id.tv_left) }
    protected open val tv_title by lazy { find<TextView>(R.id.tv_title) }
    protected open val tv_right by lazy { find<TextView>(R.id.tv_right) }


    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(R.layout.activty_base_title)
        // With attachToRoot true, the inflated content is added straight into rootLayout.
        layoutInflater.inflate(layoutResID, rootLayout, true)
        initLeft()
    }

    override fun setContentView(view: View?) {
        super.setContentView(R.layout.activty_base_title)
        view?.let { rootLayout.addView(view) }
        initLeft()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(R.layout.activty_base_title)
        // Content is added only when both the view and params are non-null.
        view?.let { params?.run { rootLayout.addView(view, params) } }
        initLeft()
    }

    /**
     * Needs setContentView to have run first, so that tv_title can be found.
     */
    override fun setTitle(title: CharSequence?) {
        tv_title.text = title
    }

    /**
     * Puts the back icon at the start side of tv_left; a click finishes the activity.
     */
    private fun initLeft() {
        tv_left.apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)
            setOnClickListener { finish() }
        }
    }
}
