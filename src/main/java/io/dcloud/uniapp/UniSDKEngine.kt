package io.dcloud.uniapp

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import io.dcloud.uniapp.common.CrashHandler
import io.dcloud.uniapp.common.fresco.imagepipeline.OkHttpImagePipelineConfigFactory
import io.dcloud.uniapp.queue.IQueueManager
import io.dcloud.uniapp.queue.QueueManager

/**
 * The engine: its queues and its one-time start.
 */
object UniSDKEngine {
    /**
     * A static field for Java callers; getQueueManager returns the same object.
     */
    @JvmField
    val queueManager: IQueueManager = QueueManager.create()

    fun getQueueManager(): IQueueManager {
        return queueManager
    }

    lateinit var mApplication: Application

    /**
     * Guards the one-time start; any later call only replaces mApplication.
     */
    private var started = false

    /**
     * Keeps the application. The first call also installs the crash handler and starts the image
     * pipeline (Java decoding and transcoding, so no native image code is needed).
     */
    fun initUTSHooksClassArray(ctx: Application) {
        // Set before the guard, so every call updates the application, not just the first one.
        mApplication = ctx
        if (started) {
            return
        }
        started = true
        CrashHandler.catchUncaughtException(ctx)
        val config = OkHttpImagePipelineConfigFactory.newBuilder(ctx)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .experiment().setNativeCodeDisabled(true)
            .build()
        // Must run once, before any image view is used, which is why it sits behind the started
        // guard.
        Fresco.initialize(ctx, config, null, false)
    }
}
