package io.dcloud.uniapp.common.fresco.imagepipeline

/** Fresco's network fetcher over OkHttp, from imagepipeline-okhttp3. */
typealias OkHttpNetworkFetcher = com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher
