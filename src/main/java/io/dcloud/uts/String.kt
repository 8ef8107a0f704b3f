package io.dcloud.uts

/**
 * JS substring: both ends are clamped to [0, length] and swapped when start > end.
 */
fun String.substring(start: Number, end: Number? = null): String {
    // For example, "hello".substring(4, 1) is "ell", and a start of -3 clamps to 0.
    val s = start.toInt().coerceIn(0, length)
    val e = (end?.toInt() ?: length).coerceIn(0, length)
    // subSequence: a plain substring(Int, Int) call here would resolve to this function
    return (if (s <= e) subSequence(s, e) else subSequence(e, s)).toString()
}

fun String.toUpperCase(): String {
    return uppercase()
}
