/*
 * Base fragment that inflates its layout from contentViewId, runs onFirstVisibleToUser exactly
 * once per instance and serves as a BaseView for requests. checkFirstVisible is called from both
 * onActivityCreated and setUserVisibleHint because either may come last. A pager can set the hint
 * before the view exists, while an ordinary fragment keeps the default hint of true and fires when
 * its activity is created. Disposables are disposed in onDestroy, and loading dialogs go through a
 * BaseActivity host.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.view.BaseView
import com.gyf.barlibrary.ImmersionBar
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Inflates [contentViewId] and calls [onFirstVisibleToUser] once, when the view exists and the
 * fragment is visible to the user (pager pages: when first shown).
 */
abstract class BaseFragment : Fragment(), BaseView {
    private val compositeDisposable = CompositeDisposable()
    /**
     * This is never reset, so a view created again later does not run onFirstVisibleToUser a
     * second time.
     */
    private var firstVisibleDone = false

    @LayoutRes
    abstract fun contentViewId(): Int

    abstract fun onFirstVisibleToUser()

    /** Whether the host's immersion bar is applied again when this fragment is shown. */
    open fun useImmersionBar(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(contentViewId(), container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        checkFirstVisible()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        checkFirstVisible()
    }

    private fun checkFirstVisible() {
        if (firstVisibleDone || view == null || activity == null || !userVisibleHint) return
        // The flag is set before the callback, so a hint change made inside the callback cannot
        // start a second run.
        firstVisibleDone = true
        if (useImmersionBar()) ImmersionBar.with(requireActivity()).init()
        onFirstVisibleToUser()
    }

    /** Shows the host activity's loading dialog. */
    fun showDialog(msg: String? = "加载中...", canCancel: Boolean = true) {
        (activity as? BaseActivity)?.showDialog(msg ?: "加载中...", canCancel)
    }

    fun dismissDialog() {
        (activity as? BaseActivity)?.dismissDialog()
    }

    override fun errorToast(msg: String?) {
        context?.let { Toast.makeText(it, "$msg", Toast.LENGTH_SHORT).show() }
    }

    override fun onBindHelper(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }
}
