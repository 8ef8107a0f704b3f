/*
 * Turns CSS colour strings into ARGB ints and CSS linear-gradient strings into Android shaders.
 * getShader splits the gradient's arguments with splitArgs and reads an optional direction into
 * start and end points. It then parses each stop's colour through getColor and its optional
 * percentage.
 */
package io.dcloud.uniapp.util

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * CSS colours and gradients.
 */
object ResourceUtils {

    fun getColor(css: String?): Int {
        return getColor(css, Color.BLACK)
    }

    /**
     * Reads #rgb, #rgba, #rrggbb, #rrggbbaa, rgb(), rgba(), transparent and the named colours; an
     * unreadable value gives default.
     */
    fun getColor(css: String?, default: Int): Int {
        // A null input gives default, and lowercasing lets named colours and "transparent" match
        // whatever their case.
        val s = css?.trim()?.lowercase() ?: return default
        try {
            if (s == "transparent") {
                return Color.TRANSPARENT
            }
            if (s.startsWith("#")) {
                var hex = s.substring(1)
                if (hex.length == 3 || hex.length == 4) {
                    // Short forms double each digit: #f0a becomes ff00aa, and #f0a8 becomes
                    // ff00aa88.
                    hex = hex.map { "$it$it" }.joinToString("")
                }
                val v = hex.toLong(16).toInt()
                return when (hex.length) {
                    6 -> v or (0xFF shl 24)
                    // CSS puts alpha last, so 0x11223344 (rrggbbaa) becomes 0x44112233 (aarrggbb).
                    8 -> (v ushr 8) or (v shl 24)
                    else -> default
                }
            }
            if (s.startsWith("rgb")) {
                val parts = s.substringAfter('(').substringBefore(')').split(',').map { it.trim() }
                if (parts.size < 3) {
                    return default
                }
                // Alpha is a 0-1 fraction: 0.5 gives 127.5, which rounds to 128.
                val a = if (parts.size > 3) (parts[3].toFloat() * 255).roundToInt().coerceIn(0, 255) else 255
                return Color.argb(a, parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
            }
            // Other names go to Color.parseColor, which throws on unknown text, and the catch
            // turns that into default.
            return Color.parseColor(s)
        } catch (e: Exception) {
            return default
        }
    }

    /**
     * Turns "linear-gradient(direction?, color [n%], ...)" into a shader over width x height. The
     * direction is "to <side>", "to <side> <side>" or an angle in deg (default: to bottom). Stops
     * without positions are spread evenly. Anything else gives null.
     */
    fun getShader(bgImage: String, width: Int, height: Int): Shader? {
        val s = bgImage.trim()
        if (!s.startsWith("linear-gradient(") || !s.endsWith(")")) {
            return null
        }
        val args = splitArgs(s.substring("linear-gradient(".length, s.length - 1))
        if (args.isEmpty()) {
            return null
        }
        val w = width.toFloat()
        val h = height.toFloat()
        // The default direction runs from top-centre to bottom-centre.
        var x0 = w / 2; var y0 = 0f; var x1 = w / 2; var y1 = h
        var stops = args
        val first = args[0].lowercase()
        if (first.startsWith("to ")) {
            val sides = first.substring(3).split(' ').filter { it.isNotEmpty() }
            val dx = (if ("right" in sides) 1 else 0) - (if ("left" in sides) 1 else 0)
            val dy = (if ("bottom" in sides) 1 else 0) - (if ("top" in sides) 1 else 0)
            // "to right" gives dx=1 and dy=0, so the line runs from (0, h/2) to (w, h/2); "to top
            // left" runs from (w, h) to (0, 0).
            x0 = w / 2 - dx * w / 2; y0 = h / 2 - dy * h / 2
            x1 = w / 2 + dx * w / 2; y1 = h / 2 + dy * h / 2
            stops = args.drop(1)
        } else if (first.endsWith("deg")) {
            val a = Math.toRadians(first.dropLast(3).trim().toDoubleOrNull() ?: return null)
            // CSS angles: 0deg points up, 90deg right; the line is long enough to reach the corners.
            val half = (abs(w * sin(a)) + abs(h * cos(a))).toFloat() / 2
            // For 90deg on a 200x100 box, half is 100, so the line runs from (0, 50) to (200, 50).
            val dx = sin(a).toFloat() * half
            val dy = -cos(a).toFloat() * half
            x0 = w / 2 - dx; y0 = h / 2 - dy; x1 = w / 2 + dx; y1 = h / 2 + dy
            stops = args.drop(1)
        }
        // A single colour, or a direction with no stops, gives null.
        if (stops.size < 2) {
            return null
        }
        val colors = IntArray(stops.size)
        val positions = FloatArray(stops.size)
        var allPositions = true
        stops.forEachIndexed { i, stop ->
            val pos = stop.substringAfterLast(' ', "")
            val color = if (pos.endsWith("%")) stop.substring(0, stop.length - pos.length).trim() else stop
            colors[i] = getColor(color, Color.TRANSPARENT)
            val p = if (pos.endsWith("%")) pos.dropLast(1).toFloatOrNull() else null
            // If any stop lacks a position, all positions are dropped and the shader spaces the
            // colours evenly.
            if (p == null) allPositions = false else positions[i] = p / 100
        }
        return LinearGradient(x0, y0, x1, y1, colors, if (allPositions) positions else null, Shader.TileMode.CLAMP)
    }

    /** Splits on the commas that are not inside parentheses. */
    private fun splitArgs(s: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0
        var start = 0
        s.forEachIndexed { i, c ->
            when (c) {
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) {
                    out.add(s.substring(start, i).trim())
                    start = i + 1
                }
            }
        }
        out.add(s.substring(start).trim())
        // Empty pieces, such as those from a trailing comma, are dropped.
        return out.filter { it.isNotEmpty() }
    }
}
