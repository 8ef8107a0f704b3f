package io.dcloud.uts

private fun Number.isIntegral(): Boolean = this is Int || this is Long || this is Short || this is Byte

/**
 * JS addition of two Numbers: integral operands stay integral (Int while the sum fits an Int,
 * Long if an operand is a Long) unless the sum overflows; anything else is added as doubles.
 */
operator fun Number.plus(other: Number): Number {
    if (!isIntegral() || !other.isIntegral()) {
        return toDouble() + other.toDouble()
    }
    // If the Long sum overflows, the operands are added as doubles instead.
    val sum = try {
        Math.addExact(toLong(), other.toLong())
    } catch (e: ArithmeticException) {
        return toDouble() + other.toDouble()
    }
    // For example, Int 2_000_000_000 plus Int 2_000_000_000 returns the Long 4000000000.
    return if (this !is Long && other !is Long && sum.toInt().toLong() == sum) sum.toInt() else sum
}

/**
 * JS comparison: both sides compared as doubles.
 */
operator fun Number.compareTo(other: Number): Int {
    return toDouble().compareTo(other.toDouble())
}
