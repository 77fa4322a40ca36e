/*
 * Builds one shared Retrofit client using StringConvertFactory's converter and hands out typed
 * service proxies from it. The instance getter creates it lazily with a double-checked lock, and
 * the init block sets up the OkHttp client before create can be called.
 */
package com.brarerix.app.android.repair.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit

class RetrofitStringHelper private constructor(url: String = "https://service-host.example/api/") {
    private val mRetrofit: Retrofit

    companion object {
        private var mInstance: RetrofitStringHelper? = null
        val instance: RetrofitStringHelper
            get() {
                if (mInstance == null) {
                    synchronized(RetrofitStringHelper::class.java) {
                        if (mInstance == null) {
                            mInstance = RetrofitStringHelper()
                        }
                    }
                }
                // Non-null here because the checks above assign it before returning.
                return mInstance!!
            }
    }

    fun <T> create(service: Class<T>): T {
        return mRetrofit.create(service)
    }

    init {
        // This logger discards every message, so BODY level produces no output.
        val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
            }
        })
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        val okHttpClient = OkHttpClient.Builder().addInterceptor(interceptor)
                .readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build()
        // Retrofit uses the absolute URLs declared in ServerUrl in place of this base URL, but the
        // base URL must still end in a slash.
        mRetrofit = Retrofit.Builder().client(okHttpClient).baseUrl(url)
                .addConverterFactory(StringConvertFactory.create()).build() //设置数据解析器
    }
}
