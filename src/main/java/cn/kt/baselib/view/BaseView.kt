package cn.kt.baselib.view

import io.reactivex.disposables.Disposable

/**
 * The host a request reports to: activities, fragments and dialogs implement it and hand
 * themselves to the subscribers.
 */
interface BaseView {
    /** Shows a request error to the user. */
    fun errorToast(msg: String?)

    /** Keeps [disposable] until the host is destroyed, then disposes it. */
    fun onBindHelper(disposable: Disposable)

    /** Called when a request ends, whatever the outcome (dismisses the loading dialog). */
    fun onRequestFinish()
}
