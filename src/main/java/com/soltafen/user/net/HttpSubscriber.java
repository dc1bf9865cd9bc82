/*
 * DisposableSubscriber that binds itself to the view on start and ignores items unless a subclass
 * overrides onNext. An error toasts the throwable's message or a fixed fallback and then ends the
 * request on the view; completion only ends it. With a null view, all three are silent.
 */
package com.soltafen.user.net;

import cn.kt.baselib.view.BaseView;
import io.reactivex.subscribers.DisposableSubscriber;

/**
 * Plain subscriber bound to a view: disposed with it, failures toasted, the view told when done.
 * Java so that Kotlin subclasses may take onNext's value as nullable or not.
 */
public class HttpSubscriber<T> extends DisposableSubscriber<T> {

    private final BaseView view;

    public HttpSubscriber(BaseView view) {
        this.view = view;
    }

    @Override
    protected void onStart() {
        // Bound before super.onStart, which requests items, so the view holds the subscriber
        // before any item can arrive.
        if (view != null) view.onBindHelper(this);
        super.onStart();
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable t) {
        if (view != null) {
            view.errorToast(t != null && t.getMessage() != null ? t.getMessage() : "请求失败");
            view.onRequestFinish();
        }
    }

    @Override
    public void onComplete() {
        if (view != null) view.onRequestFinish();
    }
}
