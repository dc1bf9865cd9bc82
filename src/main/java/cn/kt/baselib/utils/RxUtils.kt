/*
 * Thread-switching helpers for RxJava streams, plus addTo, which hands a Disposable to its
 * BaseView host through onBindHelper so the host disposes it when destroyed.
 */
package cn.kt.baselib.utils

import cn.kt.baselib.view.BaseView
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** Work on the io thread, results on the main thread. */
fun <T> Flowable<T>.applySchedulers(): Flowable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Observables here are view events (text changes, permissions) that must be subscribed on the
 * main thread, so only the results are moved back to the main thread.
 */
fun <T> Observable<T>.applySchedulers(): Observable<T> =
    observeOn(AndroidSchedulers.mainThread())

/** Work on the io thread only. */
fun <T> Flowable<T>.ioScheduler(): Flowable<T> = subscribeOn(Schedulers.io())

/** Results on the main thread only. */
fun <T> Flowable<T>.mainScheduler(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())

/** Disposes this together with [owner] (when the screen is destroyed). */
fun Disposable.addTo(owner: BaseView) {
    // The host decides when to dispose; the base fragments here keep it in a CompositeDisposable
    // that is disposed in onDestroy.
    owner.onBindHelper(this)
}
