/*
 * Base activity that, in onCreate, drops the window title, locks portrait orientation unless
 * overridden, registers a receiver for a package-specific close action and initialises
 * ImmersionBar. Rx disposables passed to onBindHelper are gathered in one CompositeDisposable and
 * disposed in onDestroy, which also unregisters the receiver and dismisses the dialog. showDialog,
 * dismissDialog and onRequestFinish all work on one shared progress dialog. closeAll sends the
 * close action so every registered instance in the process finishes.
 */
package cn.kt.baselib.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Window
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.kt.baselib.R
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.StatusBarUtils
import cn.kt.baselib.widget.ProgressDialog
import com.gyf.barlibrary.ImmersionBar
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.AnkoLogger

abstract class BaseActivity : AppCompatActivity(), BaseView, AnkoLogger {
    /**
     * Set before super.onDestroy, so code reading it during teardown already sees true.
     */
    var isDestroy = false
    /**
     * Assigned only in onCreate when registration is enabled; closeAll and closeAllReceiver read
     * it.
     */
    private lateinit var actionClose: String
    protected open fun isRegisterCloseBroadReceiver(): Boolean = true
    /**
     * When true, cancelling a cancelable dialog also finishes the activity.
     */
    protected open fun finishWhenCancelDialog(): Boolean = true
    protected open fun portrait(): Boolean = true
    private val compositeDisposable = CompositeDisposable()
    /**
     * A single dialog per activity, built on first use and reused by every showDialog call.
     */
    private val dialog by lazy {
        ProgressDialog(this, R.style.Theme_ProgressDialog)
    }
    protected val immersionBar by lazy {
        ImmersionBar.with(this)
    }


    override fun errorToast(msg: String?) {
        Toast.makeText(this, "$msg", Toast.LENGTH_SHORT).show()
    }

    /**
     * Each call resets the cancel listener, cancel flags and message, but shows the dialog only if
     * it is hidden. Calling showDialog("Saving", false) while it is visible therefore just changes
     * the text and blocks back-press and outside-touch dismissal.
     */
    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        if (canCancel) {
            dialog.setOnCancelListener {
                if (finishWhenCancelDialog()) finish()
            }
        } else {
            // Clears any finish-on-cancel listener left by an earlier cancelable call.
            dialog.setOnCancelListener(null)
        }

        dialog.run {
            setCanceledOnTouchOutside(canCancel)
            setCancelable(canCancel)
            setMessage(msg)
        }
        if (!dialog.isShowing) dialog.show()
    }

    open fun dismissDialog() {
        if (dialog.isShowing) dialog.dismiss()
    }


    override fun onBindHelper(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }


    open fun setStatusBarDarkIcon(darkIcon: Boolean) {
        // If the light status bar call returns false, the bar is tinted black at alpha 85 of 255
        // instead.
        if (!StatusBarUtils.setLightStatusBar(this, darkIcon)) {
            StatusBarUtils.setStatusBarColor(this, Color.argb(85, 0, 0, 0))
        }
    }


    fun initImmersionBar() {
        immersionBar?.run {
            init()
        }
    }

    /**
     * LocalBroadcastManager delivers only inside this process, to every BaseActivity that
     * registered closeAllReceiver.
     */
    fun closeAll() {
        Intent(actionClose).apply {
            LocalBroadcastManager.getInstance(this@BaseActivity).sendBroadcast(this)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any content view is set, so subclasses call super.onCreate before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (portrait()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (isRegisterCloseBroadReceiver()) {
            // The package name is placed in the action, e.g. "cn.base.com.example.app.all.close".
            actionClose = String.format("cn.base.%s.all.close", packageName)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                closeAllReceiver, IntentFilter(actionClose)
            )
        }
        initImmersionBar()
    }


    override fun onDestroy() {
        isDestroy = true
        super.onDestroy()
        // Cancels every subscription added through onBindHelper.
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
        // Errors from ImmersionBar teardown or unregistering are printed rather than thrown, so
        // dismissDialog still runs.
        try {
            immersionBar?.run {
                destroy()
            }
            if (isRegisterCloseBroadReceiver()) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAllReceiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dismissDialog()
    }

    /***关闭所有界面的广播接收器  */
    private val closeAllReceiver = object : BroadcastReceiver() {
        // Ignores null intents and any action other than actionClose.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && TextUtils.equals(intent.action, actionClose)) {
                finish()
            }
        }
    }
}
