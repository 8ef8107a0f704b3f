/*
 * Reads one entry from the app's manifest meta-data, loading the bundle through the package
 * manager on the first call and caching it in a shared companion field.
 */
package io.dcloud.uniapp.ui.temporary

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.util.UniUtil

class AndroidResources {
    companion object {
        var sIMEAlive = false
        var sMetaDatas: Bundle? = null
        var packageName: String? = null

        fun getMetaValue(metaKey: String): String? {
            // The bundle is loaded only once; a failed load returns null and leaves the cache
            // null, so the next call tries again.
            if (sMetaDatas == null) {
                try {
                    if (null == packageName)
                        packageName =
                            UniSDKEngine.mApplication.packageName
                    val appInfo: ApplicationInfo =
                        UniSDKEngine.mApplication.packageManager.getApplicationInfo(
                            packageName!!,
                            PackageManager.GET_META_DATA
                        )
                    sMetaDatas = appInfo.metaData
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
            // Null comes back when there is no meta-data or UniUtil.isEmpty flags the value;
            // otherwise the value's string form is returned.
            return if (sMetaDatas == null || UniUtil.isEmpty(sMetaDatas!![metaKey])) null else sMetaDatas!![metaKey].toString()
        }

    }
}
