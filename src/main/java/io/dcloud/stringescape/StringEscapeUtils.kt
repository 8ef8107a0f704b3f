/*
 * Decodes HTML character references: a regex finds each one, and its match is replaced by a table
 * entry or a decoded code point, or kept as written.
 */
package io.dcloud.stringescape

object StringEscapeUtils {
    private val ENTITIES = mapOf(
        "lt" to "<", "gt" to ">", "amp" to "&", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "ensp" to "\u2002", "emsp" to "\u2003", "thinsp" to "\u2009",
        "copy" to "\u00A9", "reg" to "\u00AE", "trade" to "\u2122", "times" to "\u00D7", "divide" to "\u00F7"
    )
    private val ENTITY = Regex("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);")

    /** Decodes named entities and numeric ones (&#NN; and &#xHH;); unknown ones stay as written. */
    fun unescapeHtml(s: String): String {
        return ENTITY.replace(s) { m ->
            val name = m.groupValues[1]
            when {
                // Tested before the decimal case because "#x41" also starts with "#"; "41" read in
                // base 16 is 65, which gives "A".
                name.startsWith("#x") || name.startsWith("#X") -> codePoint(name.substring(2).toIntOrNull(16))
                name.startsWith("#") -> codePoint(name.substring(1).toIntOrNull())
                else -> ENTITIES[name]
            } ?: m.value
        }
    }

    private fun codePoint(c: Int?): String? {
        // Digits that overflow Int, or a value past U+10FFFF, give null here, so the reference
        // stays as written.
        return c?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
    }
}
