/*
 * Wraps the ServerUrl proxy in a lazily created singleton so screens call plain methods instead of
 * Retrofit directly. Each method only forwards its arguments and returns the unexecuted
 * Call<String>, which the caller must enqueue or execute. uploadDispatcher picks the upload
 * variant based on needToken.
 */
package com.brarerix.app.android.repair.api

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call

class StringModel private constructor() {
    /**
     * The proxy comes from the shared RetrofitStringHelper, so all of these calls use one OkHttp
     * client.
     */
    private val serverUrl: ServerUrl = RetrofitStringHelper.instance.create(ServerUrl::class.java)

    fun uploadDispatcher(
        needToken: Boolean, token: String,
        part: MultipartBody.Part
    ): Call<String> {
        // When needToken is false, the token argument is ignored and no Authorization header is
        // sent.
        return if (needToken) {
            upload(token, part)
        } else upload(part)
    }

    private fun upload(
            token: String,
            part: MultipartBody.Part): Call<String> {
        return serverUrl.upload(token, part)
    }

    private fun upload(
            part: MultipartBody.Part): Call<String> {
        return serverUrl.upload( part)
    }

    fun update(): Call<String> {
        // The sysFlag value is fixed to android for this client.
        return serverUrl.update("android")
    }

    fun checkToken(token: String): Call<String> {
        return serverUrl.checkToken(token)
    }

    fun getCode(nonce: String, sign: String, timestamp: String, phone: String, source: String): Call<String> {
        return serverUrl.getCode(nonce, sign, timestamp, phone, source)
    }

    fun getCodeLogin(
        nonce: String,
        sign: String,
        timestamp: String,
        phone: String,
        password: String,
        source: String
    ): Call<String> {
        return serverUrl.getCodeLogin(nonce, sign, timestamp, phone, password, source)
    }


    fun uploadLocation( token: String,
                        body: RequestBody): Call<String> {
        return serverUrl.uploadLocation(token, body)
    }

    fun signSecret(body: RequestBody): Call<String> {
        return serverUrl.signSecret(body)
    }

    companion object {
        private var mDataModel: StringModel? = null
        val instance: StringModel
            get() {
                if (mDataModel == null) {
                    mDataModel = StringModel()
                }
                return mDataModel!!
            }
    }
}
