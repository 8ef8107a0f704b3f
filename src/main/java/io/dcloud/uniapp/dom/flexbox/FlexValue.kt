package io.dcloud.uniapp.dom.flexbox

/** A CSS length as the engine keeps it: device px (POINT), percent, auto or undefined (value NaN). */
data class FlexValue(val value: Float, val unit: Unit) {
    enum class Unit { UNDEFINED, POINT, PERCENT, AUTO }

    companion object {
        /**
         * AUTO and UNDEFINED both carry NaN, so tell them apart by unit, never by value.
         */
        private val UNDEFINED = FlexValue(Float.NaN, Unit.UNDEFINED)
        private val AUTO = FlexValue(Float.NaN, Unit.AUTO)

        /** A NaN point is undefined. */
        fun point(v: Float) = if (v.isNaN()) UNDEFINED else FlexValue(v, Unit.POINT)
        fun percent(v: Float) = if (v.isNaN()) UNDEFINED else FlexValue(v, Unit.PERCENT)
        fun auto() = AUTO
        fun undefined() = UNDEFINED
    }
}
