package io.dcloud.uniapp.ui.view.rich_text.span

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.style.ReplacementSpan
import android.view.View
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.request.ImageRequestBuilder

/**
 * Draws the image at [src] at [width] x [height] px in place of the "\uFEFF" of an img node,
 * standing on the baseline. Nothing is drawn until [load] has fetched the bitmap.
 */
class ImgSpan(private val width: Int, private val height: Int, val src: String) : ReplacementSpan() {

    /**
     * Null until load succeeds, and draw skips the image until then.
     */
    private var drawable: Drawable? = null

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            // An ascent of -height with descent 0 makes the line tall enough for the image above
            // the baseline.
            fm.ascent = -height
            fm.descent = 0
            fm.top = fm.ascent
            fm.bottom = 0
        }
        // Width reserved in the line in px, whether or not the image has loaded.
        return width
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = drawable ?: return
        canvas.save()
        // y is the baseline, so the image's bottom rests on it.
        canvas.translate(x, (y - height).toFloat())
        d.draw(canvas)
        canvas.restore()
    }

    /**
     * Fetches [uri] through Fresco and redraws [view] once the bitmap is there.
     */
    fun load(view: View, uri: Uri) {
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .setResizeOptions(ResizeOptions(width, height))
            .build()
        Fresco.getImagePipeline().fetchDecodedImage(request, null).subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                // The pipeline recycles its bitmap when this returns, so keep a copy.
                val copy = bitmap?.copy(Bitmap.Config.ARGB_8888, false) ?: return
                // The bounds match getSize, so the image fills exactly the reserved box.
                drawable = BitmapDrawable(view.resources, copy).apply { setBounds(0, 0, width, height) }
                view.invalidate()
            }

            // On failure nothing is drawn, and the space stays reserved.
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            }
        }, UiThreadImmediateExecutorService.getInstance())
    }
}
