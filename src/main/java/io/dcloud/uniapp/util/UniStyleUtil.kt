package io.dcloud.uniapp.util

import android.graphics.Typeface

/**
 * Font settings read from a style map, with the text node's rules; -1 means unset.
 */
object UniStyleUtil {
    private const val UNSET = -1

    /** "italic" or "normal". */
    fun getFontStyle(styles: Map<String, Any?>): Int {
        return when (UniUtil.getString(styles["fontStyle"])) {
            "italic" -> Typeface.ITALIC
            "normal" -> Typeface.NORMAL
            else -> UNSET
        }
    }

    /** "bold" or 500-900 is bold; "normal" or 100-400 is normal. */
    fun getFontWeight(styles: Map<String, Any?>): Int {
        val weight = UniUtil.getString(styles["fontWeight"]) ?: return UNSET
        // Only whole hundreds from 100 to 900 count as numbers: "600" gives 600, while "550" and
        // "1000" stay unset.
        val number = if (weight.length == 3 && weight.endsWith("00") && weight[0] in '1'..'9') (weight[0] - '0') * 100 else UNSET
        return when {
            weight == "bold" || number >= 500 -> Typeface.BOLD
            // Reaching here with a number means 100 to 400.
            weight == "normal" || number != UNSET -> Typeface.NORMAL
            else -> UNSET
        }
    }

    fun getFontFamily(styles: Map<String, Any?>): String? {
        return UniUtil.getString(styles["fontFamily"])
    }
}
