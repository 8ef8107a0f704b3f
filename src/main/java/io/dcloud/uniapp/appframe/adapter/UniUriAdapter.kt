package io.dcloud.uniapp.appframe.adapter

import android.net.Uri
import android.text.TextUtils

import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.UniAppResource
import io.dcloud.uniapp.runtime.UniResource

class UniUriAdapter : UriAdapter() {
    override fun rewrite(bundleURL: String?, type: String?, uri: Uri): Uri {
        if (TextUtils.isEmpty(bundleURL)) {
            return uri
        }
        val realUriString: String = uri.toString()
        if (uri.isRelative) {
            val encodedPath: String? = uri.getEncodedPath()
            if (encodedPath != null && encodedPath.length == 0) {
                // An empty relative path resolves to an empty uri
                return Uri.parse("")
            }
            // Without an app resource, the raw uri string is used as the path.
            val appResource: UniAppResource? = UniAppManager.getCurrentApp().getAppResource()
            val convertFullPath = if (appResource != null) appResource.convertFullPath(
                appResource.app3wPath,
                realUriString,
                true
            ) else realUriString
            // replace swaps every occurrence of ASSET_PATH, not only a leading one.
            val result = if (convertFullPath.startsWith(UniResource.ASSET_PATH)) convertFullPath.replace(
                UniResource.ASSET_PATH,
                "asset:///"
            ) else convertFullPath
            return Uri.parse(result)
        }
        return uri
    }
}
