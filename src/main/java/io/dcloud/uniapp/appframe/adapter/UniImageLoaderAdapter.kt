package io.dcloud.uniapp.appframe.adapter

import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView

import com.facebook.common.logging.FLog
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeController
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.DraweeView
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class UniImageLoaderAdapter : ImageLoaderAdapter() {
    override fun setImage(
        url: String?,
        view: ImageView?,
        width: Int,
        height: Int,
        listener: ImageListener?
    ) {
        // With a null view nothing happens and the listener is never called.
        if (view == null) return
        // A null or empty url clears the image and returns without notifying the listener.
        if (TextUtils.isEmpty(url)) {
            view.setImageBitmap(null)
            return
        }
        val realUrl: String = if (url!!.startsWith("//")) "http:$url" else url

        // A view that is not a DraweeView is left unchanged and the listener is not called.
        if (view is DraweeView<*>) {
            val uri = Uri.parse(realUrl);
            val decodeOptions = ImageDecodeOptions.newBuilder().build();
            val imageRequestBuilder =
                ImageRequestBuilder.newBuilderWithSource(uri)
                    .setImageDecodeOptions(decodeOptions)
                    .setAutoRotateEnabled(true)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .setProgressiveRenderingEnabled(false)
            // Resizing needs both sizes positive; with width 200 and height 0 the image loads at
            // its decoded size.
            if (width > 0 && height > 0) {
                imageRequestBuilder.setResizeOptions(ResizeOptions(width, height))
            }
            val imageRequest: ImageRequest = imageRequestBuilder.build()

            val controller: AbstractDraweeController<*, *> =
                Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setControllerListener(object : BaseControllerListener<ImageInfo?>() {
                        // The listener detaches from the view's current controller before
                        // reporting; if that controller is not a PipelineDraweeController, the
                        // removal is skipped.
                        override fun onFinalImageSet(
                            id: String,
                            imageInfo: ImageInfo?,
                            anim: Animatable?
                        ) {
                            (view.controller as? PipelineDraweeController)?.removeControllerListener(
                                this
                            )
                            // Listeners receive the caller's url, not realUrl, so a "//host" url
                            // is reported as given.
                            if (imageInfo == null) {
                                val res = LinkedHashMap<String, Any?>()
                                res["errMsg"] = "image info is null"
                                listener?.onImageFinish(url, view, false, res)
                                return
                            }
                            // Success means a positive width; a reported width of 0 gives false
                            // together with the size map.
                            val res = HashMap<String, Any?>()
                            res["width"] = imageInfo.width
                            res["height"] = imageInfo.height
                            listener?.onImageFinish(
                                url,
                                view,
                                imageInfo.width > 0,
                                res
                            )
                        }

                        override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                            // Intermediate images are only logged, because progressive rendering
                            // is disabled on the request.
                            FLog.d("", "Intermediate image received")
                        }

                        override fun onFailure(id: String, throwable: Throwable) {
                            (view.controller as? PipelineDraweeController)?.removeControllerListener(
                                this
                            )
                            FLog.e(javaClass, throwable, "Error loading %s", id)
                            val res = LinkedHashMap<String, Any?>()
                            // A throwable without a message yields an empty errMsg.
                            res["errMsg"] = throwable.message ?: ""
                            listener?.onImageFinish(url, view, false, res)
                        }
                    }).setImageRequest(imageRequest)
                    .build();

            // Assigning the controller replaces any previous one and starts this load.
            view.controller = controller
        }
    }

    override fun getImageSize(url: Uri?): ImageSize? {
        val urlString = "$url"
        try {
            if (urlString.startsWith("file://")) {
                val options = BitmapFactory.Options()
                // inJustDecodeBounds fills outWidth and outHeight from the header without
                // allocating a bitmap.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(url?.path, options)
                // An undecodable file leaves non-positive bounds, so the method falls through to
                // null.
                if (options.outWidth > 0 && options.outHeight > 0) {
                    return ImageSize(options.outWidth, options.outHeight)
                }
            } else {
                val imagePipelineFactory = Fresco.getImagePipelineFactory()
                val fileCache = imagePipelineFactory.mainFileCache
                // This hits only if the cache holds an entry under a SimpleCacheKey equal to the
                // full url string.
                val binaryResource = fileCache.getResource(SimpleCacheKey(urlString))
                // A cache miss or a resource that is not file-backed falls through to null.
                if (binaryResource is FileBinaryResource) {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(binaryResource.file.path, options)
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        return ImageSize(options.outWidth, options.outHeight)
                    }
                }
            }
        } catch (_: Exception) {}
        return null
    }
}
