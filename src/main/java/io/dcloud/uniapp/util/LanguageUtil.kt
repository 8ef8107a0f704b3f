package io.dcloud.uniapp.util

import com.alibaba.fastjson.JSONObject
import java.util.Locale

object LanguageUtil {

    /**
     * The text of locales for the system locale: tried as language-script (zh-Hans, zh-Hant),
     * language-country, then language alone, ignoring case. No match gives fallback.
     */
    fun getString(locales: JSONObject, fallback: String?): String? {
        val locale = Locale.getDefault()
        val language = locale.language
        // Usually empty: a zh_TW locale has no script of its own.
        var script = locale.script
        if (script.isEmpty() && language == "zh") {
            // zh_TW, zh_HK and zh_MO give Hant; any other zh country gives Hans.
            script = if (locale.country in setOf("TW", "HK", "MO")) "Hant" else "Hans"
        }
        // For zh_TW this tries "zh-Hant", "zh-TW", then "zh"; an empty part gives a candidate such
        // as "en-" that will rarely match.
        for (candidate in listOf("$language-$script", "$language-${locale.country}", language)) {
            // The first key in the object's order that matches wins.
            val key = locales.keys.firstOrNull { it.equals(candidate, ignoreCase = true) }
            if (key != null) {
                return locales.getString(key)
            }
        }
        return fallback
    }
}
