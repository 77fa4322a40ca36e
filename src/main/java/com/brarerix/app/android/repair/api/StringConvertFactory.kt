/*
 * Lets Retrofit return a response body as a String. For any other type it returns null, so
 * Retrofit tries the next registered factory.
 */
package com.brarerix.app.android.repair.api

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * 把响应体转成 String
 */
class StringConvertFactory private constructor() : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        if (type != String::class.java) return null
        // use closes the body once it has been read.
        return Converter<ResponseBody, String> { body -> body.use { it.string() } }
    }

    companion object {
        fun create() = StringConvertFactory()
    }
}
