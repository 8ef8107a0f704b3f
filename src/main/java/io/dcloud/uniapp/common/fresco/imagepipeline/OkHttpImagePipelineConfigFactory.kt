/*
 * Gives a Fresco pipeline configuration builder whose network fetcher runs on OkHttp. Connect,
 * read, write and whole-call limits are all thirty seconds, and only HTTP/1.1 is allowed. Callers
 * can change the builder further before they build it.
 */
package io.dcloud.uniapp.common.fresco.imagepipeline

import android.content.Context
import com.facebook.imagepipeline.core.ImagePipelineConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * fresco 使用 okhttp
 */
object OkHttpImagePipelineConfigFactory {
    // 网络延迟判定时间
    private const val timeOutMs = 1000 * 30
    fun newBuilder(context: Context): ImagePipelineConfig.Builder {
        // callTimeout caps the whole request, redirects included, at the same thirty seconds.
        val okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(timeOutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeOutMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(timeOutMs.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout(timeOutMs.toLong(), TimeUnit.MILLISECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
        return ImagePipelineConfig.newBuilder(context)
            .setNetworkFetcher(OkHttpNetworkFetcher(okHttpClientBuilder.build()))
    }
}
