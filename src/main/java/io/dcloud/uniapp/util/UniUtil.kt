package io.dcloud.uniapp.util

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uniapp.ui.temporary.WXEnvironment
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Value conversions shared by the engine. CSS lengths are in layout px (Android dp) and become
 * device px; the density is the system's, so conversions work before the engine starts.
 */
object UniUtil {

    private val metrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    /**
     * A Number or "Npx" gives N times the density; "Nrpx" gives N/750 of the screen width. null or
     * anything unparsable gives default.
     */
    fun value2px(v: Any?, default: Float = 0f): Float {
        if (v is Number) {
            // Numbers are layout px: 10 at density 3 gives 30.
            return v.toFloat() * metrics.density
        }
        val s = (v as? String)?.trim()?.lowercase() ?: return default
        // rpx is checked first because it also ends in px.
        return if (s.endsWith("rpx")) {
            // With viewProt 750 and a 1080 px wide screen, 100rpx gives 144.
            s.dropLast(3).trim().toFloatOrNull()?.let { it * metrics.widthPixels / WXEnvironment.viewProt } ?: default
        } else {
            // Text without a unit counts as px: "12" and "12px" both give 12 times the density.
            s.removeSuffix("px").trim().toFloatOrNull()?.let { it * metrics.density } ?: default
        }
    }

    /** Device px to layout px. */
    fun value2dip(v: Number): Float {
        return v.toFloat() / metrics.density
    }

    fun px2dip(v: Number): Float {
        return value2dip(v)
    }

    /**
     * "n%" gives a percent value; px, rpx or a number give a point value in device px. Anything
     * unparsable gives a point value of default (NaN means undefined).
     */
    fun value2FlexValue(v: Any?, default: Float = Float.NaN): FlexValue {
        val s = (v as? String)?.trim()
        if (s != null && s.endsWith("%")) {
            // An unparsable percent gives a point of default, not a value2px result.
            return s.dropLast(1).trim().toFloatOrNull()?.let { FlexValue.percent(it) } ?: FlexValue.point(default)
        }
        return FlexValue.point(value2px(v, default))
    }

    /**
     * A String as is, a Number or Boolean as text (a whole Double as in script: 50.0 gives "50"),
     * anything else default.
     */
    fun getString(v: Any?, default: String? = null): String? {
        return when (v) {
            is String -> v
            is Double, is Float -> if (v.toDouble() % 1.0 == 0.0 && v.toDouble().isFinite()) v.toLong().toString() else v.toString()
            is Number, is Boolean -> v.toString()
            else -> default
        }
    }

    fun getBoolean(v: Any?, default: Boolean): Boolean {
        // Only the exact strings "true" and "false" count; "1" or "TRUE" give default.
        return when (v) {
            is Boolean -> v
            "true" -> true
            "false" -> false
            else -> default
        }
    }

    private fun getNumber(v: Any?): Number? {
        // Numeric strings are parsed as Double, so getInt("3.9") gives 3 after truncation.
        return v as? Number ?: (v as? String)?.trim()?.toDoubleOrNull()
    }

    fun getInt(v: Any?, default: Int = 0): Int {
        return getNumber(v)?.toInt() ?: default
    }

    fun getFloat(v: Any?, default: Float): Float {
        return getNumber(v)?.toFloat() ?: default
    }

    fun getLong(v: Any?, default: Long): Long {
        return getNumber(v)?.toLong() ?: default
    }

    @Suppress("UNCHECKED_CAST")
    fun getMap(v: Any?): Map<String, Any>? {
        // The cast is unchecked: any Map passes, whatever its key and value types.
        return v as? Map<String, Any>
    }

    /** true for null and for an empty string, collection or map. */
    fun isEmpty(v: Any?): Boolean {
        return when (v) {
            null -> true
            is CharSequence -> v.isEmpty()
            is Collection<*> -> v.isEmpty()
            is Map<*, *> -> v.isEmpty()
            else -> false
        }
    }

    /** The package of the generated app classes: "__UNI__05186D0" gives "uni.UNI05186D0". */
    fun getUniAppPackage(appid: String): String {
        return "uni." + appid.replace("_", "")
    }

    /**
     * Writes the bitmap as a PNG, creating the folders. An existing file is kept unless overwrite.
     */
    fun saveBitmapToFile(bitmap: Bitmap, path: String, overwrite: Boolean): Boolean {
        val file = File(path)
        // An existing file is left untouched and reported as false.
        if (file.exists() && !overwrite) {
            return false
        }
        return try {
            // A failed mkdirs shows up as the stream throwing, which gives false.
            file.parentFile?.mkdirs()
            // Returns what compress returns; PNG is lossless, so the quality 100 has no effect.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            false
        }
    }

    fun isFullScreen(activity: Activity): Boolean {
        return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
    }

    /** true for a screen about 2:1 or taller. */
    fun isAllScreenDevice(activity: Activity): Boolean {
        val m = activity.resources.displayMetrics
        val w = min(m.widthPixels, m.heightPixels)
        // 1080x2160 gives 2.0 and counts; 1080x1920 gives 1.78 and does not. w > 0 keeps a
        // zero-size display false.
        return w > 0 && max(m.widthPixels, m.heightPixels).toFloat() / w >= 1.97f
    }

    /** Parses a float rounded to precision decimals; unparsable text gives 0. */
    fun fastGetFloat(s: String, precision: Int = 2): Float {
        val f = s.trim().toDoubleOrNull() ?: return 0f
        val scale = 10.0.pow(precision)
        // 1.236 with precision 2 gives 124 / 100 = 1.24.
        return ((f * scale).roundToLong() / scale).toFloat()
    }

    /** A transparent status bar that the content draws under, and the given navigation bar colour. */
    @Suppress("DEPRECATION")
    fun setImmersive(window: Window, navigationBarColor: Int) {
        // statusBarColor takes effect only with the translucent flag cleared and
        // DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The assignment replaces any visibility flags set before; LAYOUT_STABLE keeps insets
        // steady while bars show or hide.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = navigationBarColor
    }
}
