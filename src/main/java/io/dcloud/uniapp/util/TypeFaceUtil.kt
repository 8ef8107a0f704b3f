package io.dcloud.uniapp.util

import android.graphics.Paint
import android.graphics.Typeface
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IAppDelegate
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.framework.extapi.AsyncApiSuccessResultImpl
import io.dcloud.uniapp.framework.extapi.LoadFontFaceErrorImpl
import io.dcloud.uniapp.runtime.UniResource
import java.io.File

/**
 * Font families, styles and weights on text paints, and fonts loaded from files.
 */
object TypeFaceUtil {
    private const val UNSET = -1

    /**
     * Sets the paint's typeface. style and weight are Typeface.ITALIC/NORMAL/BOLD or -1 to keep
     * the paint's own. The family is looked up in the page's fonts, then the app's, then the
     * system's. A style the typeface lacks is faked.
     */
    fun apply(paint: Paint, style: Int, weight: Int, fontFamily: String?, pageId: String?) {
        val old = paint.typeface
        val oldStyle = old?.style ?: Typeface.NORMAL
        var want = Typeface.NORMAL
        // Bold is kept from the old typeface only when weight is unset; an explicit NORMAL clears
        // it. Italic follows the same rule.
        if (weight == Typeface.BOLD || (weight == UNSET && oldStyle and Typeface.BOLD != 0)) {
            want = want or Typeface.BOLD
        }
        if (style == Typeface.ITALIC || (style == UNSET && oldStyle and Typeface.ITALIC != 0)) {
            want = want or Typeface.ITALIC
        }
        // Quotes are stripped, so "\"Roboto\"" and "'Roboto'" both look up Roboto.
        val family = fontFamily?.trim()?.trim('"', '\'')
        // An empty family keeps the old typeface; a family with no loaded font is looked up by
        // name among the system fonts.
        val base = if (family.isNullOrEmpty()) old else findFont(family, pageId) ?: Typeface.create(family, Typeface.NORMAL)
        val typeface = Typeface.create(base, want)
        paint.typeface = typeface
        // These are the requested style bits the created typeface lacks, e.g. BOLD when a
        // regular-only family is asked for bold.
        val missing = want and typeface.style.inv()
        if (missing and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (missing and Typeface.ITALIC != 0) {
            // A negative skewX slants the glyphs to the right.
            paint.textSkewX = -0.25f
        }
    }

    private fun currentApp(): IAppDelegate? {
        // UniAppManager throws while no app is registered.
        return runCatching { UniAppManager.getCurrentApp() }.getOrNull()
    }

    private fun findFont(family: String, pageId: String?): Typeface? {
        val app = currentApp() ?: return null
        // Page fonts take precedence; a null pageId, or a family the page does not have, falls
        // back to the app's fonts.
        return pageId?.let { app.findPageAllById(it)?.fonts?.get(family) } ?: app.getFonts()[family]
    }

    /**
     * Loads options.source into fonts under options.family. The source may be wrapped in url(...)
     * and may be a local file, an asset path, or a path inside the app's www folder.
     */
    fun loadFontFaceImpl(options: NativeLoadFontFaceOptions, fonts: Map<String, Typeface>) {
        // url('fonts/a.ttf') becomes fonts/a.ttf; url( is removed only together with a closing ).
        val source = options.source.trim().removeSurrounding("url(", ")").trim().trim('"', '\'')
        val typeface = try {
            val assets = UniSDKEngine.mApplication.assets
            val file = File(source.removePrefix("file://"))
            when {
                // The asset prefix is checked first, then an existing file, and only then a path
                // under the app's www folder.
                source.startsWith(UniResource.ASSET_PATH) -> Typeface.createFromAsset(assets, source.removePrefix(UniResource.ASSET_PATH))
                file.isFile -> Typeface.createFromFile(file)
                else -> {
                    // Without a current app, this throw lands in the catch and the load fails
                    // through the fail callback.
                    val resource = currentApp()?.getAppResource() ?: throw IllegalStateException("no app")
                    val path = resource.convertFullPath(resource.app3wPath, source, true)
                    Typeface.createFromAsset(assets, path.removePrefix(UniResource.ASSET_PATH))
                }
            }
        } catch (e: Exception) {
            null
        }
        if (typeface != null) {
            (fonts as MutableMap<String, Typeface>)[options.family] = typeface
            val result = AsyncApiSuccessResultImpl("loadFontFace:ok")
            options.success?.invoke(result)
            options.complete?.invoke(result)
        } else {
            val error = LoadFontFaceErrorImpl("loadFontFace:fail cannot load font: ${options.source}")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
        }
    }
}
