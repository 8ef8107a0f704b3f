package io.dcloud.uts.baselib

import android.content.Context

/**
 * Device facts that the platform supplies.
 */
interface IDeviceAdapter {
    /**
     * The status bar height in device pixels.
     */
    fun getStatusHeight(context: Context): Int
}

object UniPlatform {
    private val deviceAdapter = object : IDeviceAdapter {
        override fun getStatusHeight(context: Context): Int {
            val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            // getIdentifier returns 0 when the resource does not exist, and the height then reads
            // as 0.
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }
    }

    fun getDeviceAdapter(): IDeviceAdapter? {
        return deviceAdapter
    }
}
