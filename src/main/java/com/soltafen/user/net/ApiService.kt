package com.soltafen.user.net

import io.reactivex.Flowable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * The one server interface. Paths are relative to ApiEndpoints.baseUrl ("order/userOrder/getOrderInfo");
 * every answer is the raw envelope {"code","msg","data"}, read by RespSubscriber.
 */
interface ApiService {

    /** JSON body, usually built by Map.toRequestBody() (signed when CApplication.isEncrypt()). */
    @POST("{path}")
    fun post(@Path(value = "path", encoded = true) path: String, @Body body: RequestBody): Flowable<ResponseBody>

    /** The map goes out as the same JSON body as Map.toRequestBody() builds (see ApiEndpoints). */
    @POST("{path}")
    fun post(
        @Path(value = "path", encoded = true) path: String,
        @Body params: Map<String, @JvmSuppressWildcards Any?>
    ): Flowable<ResponseBody>

    /** POST with an empty body. */
    @POST("{path}")
    fun post(@Path(value = "path", encoded = true) path: String): Flowable<ResponseBody>

    /** application/x-www-form-urlencoded body. */
    @FormUrlEncoded
    @POST("{path}")
    fun postForm(
        @Path(value = "path", encoded = true) path: String,
        @FieldMap params: Map<String, @JvmSuppressWildcards Any>
    ): Flowable<ResponseBody>

    /** Parameters in the query string. */
    @GET("{path}")
    fun get(
        @Path(value = "path", encoded = true) path: String,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Flowable<ResponseBody>

    /** multipart/form-data upload (ApiEndpoints.uploadFile). */
    @Multipart
    @POST("{path}")
    fun upload(@Path(value = "path", encoded = true) path: String, @Part file: MultipartBody.Part): Flowable<ResponseBody>
}
