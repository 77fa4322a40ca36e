/*
 * Declares the Retrofit endpoints for file upload, the reminder flag lookup, the token check,
 * verification codes, location upload and secret signing. Each endpoint returns the raw response
 * as Call<String>. Every path is an absolute URL, so the client's base URL is not used for them.
 * Callers pass tokens, signatures and bodies as plain arguments.
 */
package com.brarerix.app.android.repair.api

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ServerUrl {
    //上传文件
    @Multipart
    @POST("https://service-host.example/api/file/upload/file")
    fun upload(
            @Header("Authorization") token: String?,
            @Part file: MultipartBody.Part?): Call<String>

    /**
     * This is the same upload without an Authorization header, and Kotlin picks the overload by
     * argument count.
     */
    @Multipart
    @POST("https://service-host.example/api/service-file/upload/file")
    fun upload(
            @Part file: MultipartBody.Part?): Call<String>

    /**
     * The flag is sent as the sysFlag query parameter, and StringModel always passes android.
     */
    @GET("https://service-host.example/api/user/v1/allow/reminder/info/flag")
    @Headers(value = ["Content-Type: application/json"])
    fun update(@Query("sysFlag") text: String?): Call<String>

    @GET("https://service-host.example/api/user/login/user/info")
    fun checkToken(@Header("Authorization") authorization: String?): Call<String>

    /**
     * The fixed AccessKey header is sent alongside the nonce, sign and timestamp headers supplied
     * on each call.
     */
    @Headers("AccessKey:YOUR_ACCESS_KEY")
    @POST("https://service-host.example/api/login/api/v1/getNonLoginCode")
    fun getCode(
        @Header("nonce") nonce: String?,
        @Header("sign") sign: String?,
        @Header("timestamp") timestamp: String?,
        @Query("phone") phone: String?,
        @Query("source") source: String?
    ): Call<String>

    /**
     * FormUrlEncoded puts password in the form body while phone and source stay in the query
     * string, and Retrofit requires at least one Field here.
     */
    @Headers("AccessKey:YOUR_ACCESS_KEY")
    @FormUrlEncoded
    @POST("https://service-host.example/api/login/api/v1/getLoginCode")
    fun getCodeLogin(
        @Header("nonce") nonce: String?,
        @Header("sign") sign: String?,
        @Header("timestamp") timestamp: String?,
        @Query("phone") phone: String?,
        @Field("password") password: String?,
        @Query("source") source: String?
    ): Call<String>

    @POST("https://service-host.example/api/datasync/real/update/gps/info")
    fun uploadLocation(
        @Header("Authorization") code: String?,
        @Body body: RequestBody?): Call<String>

    @POST("https://service-host.example/api//v1/sign/secret")
    fun signSecret(@Body body: RequestBody?): Call<String>
}
