/*
 * Finds the status bar height in pixels and caches it in a shared companion field, trying the
 * activity window's visible display frame first and the platform status_bar_height dimension
 * second; also holds shared input-method height and visibility state.
 */
package io.dcloud.uniapp.ui.temporary

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import io.dcloud.uniapp.util.LogUtils

class DeviceInfo {

    companion object {
        public var sStatusBarHeight: Int = 0

        public var sInputMethodHeight: Int = 0

        @Volatile
        public var isIMEShow: Boolean = false

        fun updateStatusBarHeight(activity: Activity) {
            // Runs only while the cache is 0; a -1 from a failed fallback is nonzero and stays
            // cached, so later calls do not retry.
            if (sStatusBarHeight == 0) {
                val statusBarFrame = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(statusBarFrame)
                sStatusBarHeight = statusBarFrame.top
                if (sStatusBarHeight <= 0) {
                    sStatusBarHeight = getStatusHeight(activity)
                }
            }
        }

        /**
         * @return 状态栏高度
         */
        fun getStatusHeight(context: Context): Int {
            try {
                // Below API 29 the resource id comes by reflection from the internal dimen class;
                // otherwise it is looked up by name, and an id of 0 falls through to -1.
                if (Build.VERSION.SDK_INT < 29) {
                    val clazz = Class.forName("com.android.internal.R\$dimen")
                    val `object` = clazz.newInstance()
                    val height = Integer.parseInt(
                        clazz.getField("status_bar_height")[`object`].toString()
                    )
                    return context.resources.getDimensionPixelSize(height)
                } else {
                    val res = context.resources
                    val resourceId =
                        res.getIdentifier("status_bar_height", "dimen", "android")
                    if (resourceId > 0) {
                        return res.getDimensionPixelSize(resourceId)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("DeviceInfo", "getStatusHeight --" + e.message)
            }
            return -1
        }
    }


}
