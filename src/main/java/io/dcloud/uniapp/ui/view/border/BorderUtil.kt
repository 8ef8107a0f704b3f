/*
 * Stores and reads per-edge border values in a SparseIntArray keyed by FlexNodeStyle.Edge
 * ordinals, where the EDGE_ALL entry acts as the default for any edge without its own value.
 */
package io.dcloud.uniapp.ui.view.border

import android.util.SparseIntArray
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle

/**
 * 按边存取 border 值的工具方法
 */
object BorderUtil {
    @JvmStatic
    fun fetchFromSparseArray(array: SparseIntArray?, position: Int, fallback: Int): Int {
        if (array != null) {
            // An edge with no entry of its own falls back to the EDGE_ALL value, or to 0 if that
            // is also missing; the fallback argument is used only when the array is null.
            return array.get(position, array.get(FlexNodeStyle.Edge.EDGE_ALL.ordinal))
        }
        return fallback
    }

    @JvmStatic
    fun updateSparseArray(
        array: SparseIntArray,
        position: Int,
        value: Int
    ) {
        // Setting EDGE_ALL also overwrites the four single-edge entries, so an all-edge value
        // replaces earlier per-edge values instead of sitting behind them.
        if (position == FlexNodeStyle.Edge.EDGE_ALL.ordinal) {
            array.put(FlexNodeStyle.Edge.EDGE_ALL.ordinal, value);
            array.put(FlexNodeStyle.Edge.EDGE_TOP.ordinal, value);
            array.put(FlexNodeStyle.Edge.EDGE_LEFT.ordinal, value);
            array.put(FlexNodeStyle.Edge.EDGE_RIGHT.ordinal, value);
            array.put(FlexNodeStyle.Edge.EDGE_BOTTOM.ordinal, value);
        } else {
            array.put(position, value)
        }
    }
}
