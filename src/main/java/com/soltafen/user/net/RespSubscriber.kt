/*
 * Decodes every answer for typed callbacks: onNext parses the envelope, sends non-zero codes and
 * unreadable bodies to onError(code, msg), and converts data to the type argument found by walking
 * the subclass's generic superclasses. Transport failures reach onError(Throwable), become
 * readable text with CODE_FAILURE, and end the request on the view.
 */
package com.soltafen.user.net

import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltafen.user.application.CApplication
import com.soltafen.user.application.SingleLoginGuard
import com.soltafen.user.response.Const
import com.soltafen.user.response.clearLoginInfo
import io.reactivex.subscribers.DisposableSubscriber
import okhttp3.ResponseBody
import retrofit2.HttpException
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

/** Code passed to onError when the server could not be reached or its answer not read. */
private const val CODE_FAILURE = -100
/**
 * One Gson for all subscribers; fromJson with a Type keeps generic arguments such as
 * ArrayList<UnfinishedOrder>.
 */
private val gson = Gson()

/**
 * Reads the server envelope {"code": Int, "msg": String, "data": ...}. Code 0 gives onSuccess with
 * data converted to T (the type argument the subclass gives); any other code, and any failure to
 * reach or read the server, gives onError. The view is bound on start and told when the request ends.
 */
abstract class RespSubscriber<T>(private val view: BaseView?) : DisposableSubscriber<ResponseBody>() {

    // No companion object: callers write `object : RespSubscriber<T>(this)`, where a companion
    // would be taken for `this`.

    abstract fun onSuccess(data: T?, msg: String?)

    /** Toasts msg when showToast(); the "signed in elsewhere" code logs out and shows the kick-out dialog. */
    open fun onError(code: Int, msg: String) {
        // This branch never toasts, whatever showToast() returns.
        if (code == Const.LOGOUT) {
            clearLoginInfo()
            // With no activity open, login info is still cleared but no guard is shown.
            CApplication.activities.lastOrNull()?.let { SingleLoginGuard.instance(it) }
        } else if (showToast()) {
            view?.errorToast(msg)
        }
    }

    open fun showToast(): Boolean = true

    /** Whether the request may be given up by the user; subclasses answer per request. */
    open fun isCancelable(): Boolean = true

    override fun onStart() {
        view?.onBindHelper(this)
        super.onStart()
    }

    override fun onNext(body: ResponseBody) {
        val json: JsonObject
        val code: Int
        try {
            // string() reads the whole body, so it can be read only once; a non-object answer or a
            // missing or non-numeric code all end up in this catch.
            json = JsonParser.parseString(body.string()).asJsonObject
            code = json.get("code").asInt
        } catch (e: Exception) {
            onError(CODE_FAILURE, "数据解析失败")
            return
        }
        val msgElement = json.get("msg")
        // A missing or null msg becomes an empty string, so onError never gets null.
        val msg = if (msgElement == null || msgElement.isJsonNull) "" else msgElement.asString
        if (code != 0) {
            onError(code, msg)
            return
        }
        val data = json.get("data")
        val type = dataType()
        val result: T? = try {
            // A null data, or T being ResponseBody itself, gives onSuccess null; a
            // RespSubscriber<ResponseBody> therefore never sees the body.
            if (data == null || data.isJsonNull || type == ResponseBody::class.java) null
            else gson.fromJson<T>(data, type)
        } catch (e: Exception) {
            onError(CODE_FAILURE, "数据解析失败")
            return
        }
        // onNext never ends the request on the view; onComplete does that after the single answer.
        onSuccess(result, msg)
    }

    override fun onError(t: Throwable) {
        val msg = when (t) {
            is HttpException -> "服务器异常(${t.code()})"
            is IOException -> "网络连接失败，请检查网络"
            else -> t.message ?: "请求失败"
        }
        // Subclass error handling, such as a caller's error callback, runs before the view hears
        // that the request is over.
        onError(CODE_FAILURE, msg)
        view?.onRequestFinish()
    }

    override fun onComplete() {
        view?.onRequestFinish()
    }

    /** The type given for T along the subclass chain; Any when it is not known at run time. */
    private fun dataType(): Type {
        // Example: for an object : ResponseSubscriber<User>, the first step maps
        // ResponseSubscriber's T to User; the next step sees RespSubscriber<T> with that variable,
        // looks it up, and maps RespSubscriber's T to User too.
        val bound = HashMap<TypeVariable<*>, Type>()
        var cls: Class<*> = javaClass
        while (cls != RespSubscriber::class.java) {
            val sup = cls.genericSuperclass
            val raw = (if (sup is ParameterizedType) sup.rawType else sup) as Class<*>
            if (sup is ParameterizedType) {
                raw.typeParameters.forEachIndexed { i, v ->
                    val arg = sup.actualTypeArguments[i]
                    // Variables are resolved against what the class below bound, which is why the
                    // walk starts at the concrete class and moves up.
                    bound[v] = if (arg is TypeVariable<*>) bound[arg] ?: arg else arg
                }
            }
            cls = raw
        }
        val type = bound[RespSubscriber::class.java.typeParameters[0]]
        // An unresolved T falls back to Any, so Gson gives maps, lists and numbers in place of a
        // model.
        return if (type == null || type is TypeVariable<*>) Any::class.java else type
    }
}
