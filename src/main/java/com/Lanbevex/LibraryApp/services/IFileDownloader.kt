/*
 * Retrofit service that takes a full URL on each call. The @Streaming download lets callers read
 * large bodies without buffering them whole.
 */
package com.Lanbevex.LibraryApp.services

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface IFileDownloader {
    @GET
    fun getJsonResponse(@Url url: String): Call<ResponseBody>

    @Streaming
    @GET
    fun downloadFileWithDynamicUrlSync(@Url fileUrl: String): Call<ResponseBody>
}
