/*
 * Builds every server address from the stored Config, falling back to built-in defaults, and holds
 * the single ApiService. The getters reread MMKV on each call, so page URLs, host and port follow
 * a changed setting at once, unlike apiService. routeSearch and uploadFile wrap a driving-route
 * query and a multipart upload in Flowables.
 */
package com.soltafen.user.net

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.soltafen.user.models.Config
import com.soltafen.user.response.toRequestBody
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.File
import java.lang.reflect.Type

/**
 * Server addresses and the API service. Addresses come from the setting DebugSettingActivity edits
 * (MMKV "config", Gson of Config); without it they point at this machine. Retrofit is built on first
 * use, so a changed setting applies after a restart.
 */
object ApiEndpoints {

    private const val DEFAULT_BASE_URL = "http://127.0.0.1:18080/"
    private const val DEFAULT_SOCKET_HOST = "127.0.0.1"
    private const val DEFAULT_SOCKET_PORT = 18081
    private const val UPLOAD_PATH = "common/upload"

    /** HTTP base URL, always ending with "/". */
    val baseUrl: String
        get() {
            // Trimmed before the check, so a blank setting also falls back; a stored value ending
            // in "api" becomes "api/", since Retrofit's baseUrl must end with a slash.
            val url = config()?.baseUrl?.trim()
            if (url.isNullOrEmpty()) return DEFAULT_BASE_URL
            return if (url.endsWith("/")) url else "$url/"
        }

    /** Notice detail page; the notice id is appended. */
    val noticeUrl: String
        get() = baseUrl + "h5/notice/"

    /** Fare rules page. */
    val GET_CAR_RULS: String
        get() = baseUrl + "h5/carRules.html"

    /** Path answering {"data": "<url of the public trip page>"} for ?orderId=. */
    const val shareOrderUrl = "order/userOrder/shareOrderUrl"

    /**
     * The default synchronized lazy builds it once even when several threads ask first; Map bodies
     * go through MapBodyConverterFactory, and each call is subscribed on the io scheduler.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient())
            .addConverterFactory(MapBodyConverterFactory)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(ApiService::class.java)
    }

    /** Invite page; the user id is appended. */
    fun getShareUserUrl(): String = baseUrl + "h5/invite/"

    fun getServerHost(): String {
        val host = config()?.host?.trim()
        return if (host.isNullOrEmpty()) DEFAULT_SOCKET_HOST else host
    }

    fun getSocketPort(): Int {
        // A missing config gives 0, which, like any value at or below zero, falls back to the
        // default port.
        val port = config()?.port ?: 0
        return if (port > 0) port else DEFAULT_SOCKET_PORT
    }

    /** Driving route between two points, searched on an io thread and delivered on the main thread. */
    fun routeSearch(ctx: Context, from: LatLonPoint, to: LatLonPoint): Flowable<DriveRouteResult> =
        Flowable.fromCallable {
            // One default driving strategy with no waypoints or avoid areas; calculateDriveRoute
            // blocks, hence the io thread, and an exception it throws ends the Flowable with an
            // error.
            val query = RouteSearch.DriveRouteQuery(
                RouteSearch.FromAndTo(from, to), RouteSearch.DRIVING_SINGLE_DEFAULT, null, null, ""
            )
            RouteSearch(ctx).calculateDriveRoute(query)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /** Uploads a file (multipart part "file") and emits the URL the server stored it under. */
    fun uploadFile(ctx: Context, file: File): Flowable<String> {
        val part = MultipartBody.Part.createFormData(
            "file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file)
        )
        // The envelope is checked here, not by RespSubscriber: a non-zero code or missing data
        // becomes an error carrying the server's msg, or a fixed fallback when msg is absent or
        // not a primitive.
        return apiService.upload(UPLOAD_PATH, part).map { body ->
            val json = JsonParser.parseString(body.string()).asJsonObject
            val data = json.get("data")
            if (json.get("code")?.asInt != 0 || data == null || data.isJsonNull) {
                throw IllegalStateException(json.get("msg")?.takeIf { it.isJsonPrimitive }?.asString ?: "上传失败")
            }
            // data must be a JSON primitive; asString on an object or array throws, which also
            // ends the Flowable with an error.
            data.asString
        }
    }

    /**
     * Read fresh on each call; an empty entry or JSON that Gson cannot parse gives null, so every
     * caller falls back to its default.
     */
    private fun config(): Config? {
        val json = MMKV.defaultMMKV().decodeString("config")
        if (json.isNullOrEmpty()) return null
        return try {
            Gson().fromJson(json, Config::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** Lets ApiService.post(path, Map) send the map as Map.toRequestBody() does. */
    private object MapBodyConverterFactory : Converter.Factory() {
        override fun requestBodyConverter(
            type: Type, parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>, retrofit: Retrofit
        ): Converter<*, RequestBody>? {
            // Only Map parameters are claimed; returning null leaves every other type, such as
            // RequestBody, to Retrofit's built-in converters.
            if (!Map::class.java.isAssignableFrom(getRawType(type))) return null
            return Converter<Map<String, *>, RequestBody> { it.toRequestBody() }
        }
    }
}
