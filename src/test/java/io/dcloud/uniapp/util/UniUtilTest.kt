/*
 * Checks UniUtil's length conversions on a density-3 device 1200 px wide. Numbers and px strings
 * scale by density, rpx scales against the screen width, unparsable input falls back to the given
 * default, and value2FlexValue maps percentages and lengths to FlexValue.
 */
package io.dcloud.uniapp.util

import io.dcloud.uniapp.dom.flexbox.FlexValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Density 3, screen 1200 px wide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xxhdpi")
class UniUtilTest {

    @Test
    fun lengthsBecomeDevicePx() {
        assertEquals(30f, UniUtil.value2px(10), 0.001f)
        assertEquals(30f, UniUtil.value2px("10px"), 0.001f)
        // Surrounding spaces are trimmed: 0.5 × 3 = 1.5.
        assertEquals(1.5f, UniUtil.value2px(" 0.5 "), 0.001f)
        // 375 rpx becomes 600 px, which fits 750 rpx spanning the 1200 px width.
        assertEquals(600f, UniUtil.value2px("375rpx"), 0.001f)
        assertEquals(10f, UniUtil.value2dip(30), 0.001f)
    }

    @Test
    fun unparsableLengthsGiveTheDefault() {
        assertEquals(16f, UniUtil.value2px(null, 16f), 0f)
        assertEquals(-1f, UniUtil.value2px("auto", -1f), 0f)
        assertEquals(5f, UniUtil.value2px("apx", 5f), 0f)
        // A boolean with no default gives 0.
        assertEquals(0f, UniUtil.value2px(true), 0f)
    }

    @Test
    fun flexValuesArePercentOrPoint() {
        assertEquals(FlexValue.percent(50f), UniUtil.value2FlexValue("50%"))
        assertEquals(FlexValue.point(30f), UniUtil.value2FlexValue("10px", 0f))
        assertEquals(FlexValue.point(60f), UniUtil.value2FlexValue(20))
        assertEquals(FlexValue.undefined(), UniUtil.value2FlexValue("auto"))
        // A malformed percentage falls back to a point value of the default.
        assertEquals(FlexValue.point(0f), UniUtil.value2FlexValue("a%", 0f))
    }
}
