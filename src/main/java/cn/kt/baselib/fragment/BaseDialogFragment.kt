/*
 * Base DialogFragment that serves as a BaseView for requests. Disposables handed to onBindHelper
 * are disposed in onDestroy, the end of a request dismisses the host's loading dialog, and errors
 * show as toasts. Loading dialogs only work when the host is a BaseActivity; other hosts ignore
 * them.
 */
package cn.kt.baselib.fragment

import android.widget.Toast
import androidx.fragment.app.DialogFragment
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.view.BaseView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** A dialog that reports a result of type [T] to its [listener]. */
abstract class BaseDialogFragment<T> : DialogFragment(), BaseView {
    fun interface OnResultListener<T> {
        fun onResult(code: Int, data: T?)
    }

    private val compositeDisposable = CompositeDisposable()

    /**
     * setCallback writes this same field.
     */
    var listener: OnResultListener<T>? = null

    fun setCallback(listener: OnResultListener<T>?) {
        this.listener = listener
    }

    /** Shows the host activity's loading dialog. */
    fun showDialog(msg: String? = "加载中...", canCancel: Boolean = true) {
        (activity as? BaseActivity)?.showDialog(msg ?: "加载中...", canCancel)
    }

    fun dismissDialog() {
        (activity as? BaseActivity)?.dismissDialog()
    }

    override fun errorToast(msg: String?) {
        // Without a context (a detached fragment) there is no toast; a null msg shows as the text
        // null.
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
        // Once disposed, the composite disposes anything added to it afterwards right away.
        compositeDisposable.dispose()
    }
}
