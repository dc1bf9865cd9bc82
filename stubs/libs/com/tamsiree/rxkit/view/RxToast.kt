// Stand-in for RxTool's RxToast (com.tamsiree.rxkit.view.RxToast): success(text). The real one
// toasts through the context given to RxTool.init(), which this app never calls, so the text goes
// to the log instead.
package com.tamsiree.rxkit.view

import android.util.Log

object RxToast {
    @JvmStatic
    fun success(text: String) {
        Log.i("RxToast", text)
    }
}
