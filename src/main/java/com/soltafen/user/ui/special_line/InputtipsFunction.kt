/*
 * Wraps the blocking requestInputtips call in a Flowable so it can be used in flatMap.
 */
package com.soltafen.user.ui.special_line

import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.Tip
import io.reactivex.Flowable
import io.reactivex.functions.Function

object InputtipsFunction : Function<Inputtips, Flowable<List<Tip>>> {
    override fun apply(t: Inputtips): Flowable<List<Tip>> {
        return requestTips(t)
    }

    private fun requestTips(t: Inputtips): Flowable<List<Tip>> {
        return try {
            Flowable.just(t.requestInputtips())
        } catch (e: Exception) {
            // Any failure becomes an error with no message, so the activity's onError shows its
            // fallback text.
            Flowable.error(Exception())
        }
    }
}
