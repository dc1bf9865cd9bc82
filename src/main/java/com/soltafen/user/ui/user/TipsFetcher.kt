/*
 * Wraps the blocking requestInputtips call as a flatMap function for the address search.
 */
package com.soltafen.user.ui.user

import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.Tip
import io.reactivex.Flowable
import io.reactivex.functions.Function

object TipsFetcher : Function<Inputtips, Flowable<List<Tip>>> {
    override fun apply(t: Inputtips): Flowable<List<Tip>> {
        var result: List<Tip>? = null
        try {
            result = t.requestInputtips()
        } catch (e: Exception) {
        }
        // A thrown exception and a null list both end in this same no-data error Flowable.
        return if (result == null) {
            Flowable.error<List<Tip>>(Exception("没有搜索到相关数据"))
        } else {
            Flowable.just(result)
        }
    }
}
