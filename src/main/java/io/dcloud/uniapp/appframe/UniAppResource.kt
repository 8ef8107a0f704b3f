package io.dcloud.uniapp.appframe

import io.dcloud.uniapp.runtime.UniResource

/**
 * The app's files: its www root lies in the assets under apps/<appid>/www/.
 */
class UniAppResource(appid: String) {
    val app3wPath: String = UniResource.ASSET_PATH + "apps/$appid/www/"

    /**
     * Resolves [path] against [basePath]. A leading "./" is dropped; a leading "/" means basePath
     * only when [fromRoot] is true, otherwise such a path is returned as it is.
     */
    fun convertFullPath(basePath: String, path: String, fromRoot: Boolean): String {
        if (path.startsWith("/") && !fromRoot) {
            return path
        }
        // Both prefixes are removed in turn: with base "a/", "./x.png" and "/x.png" (fromRoot)
        // both give "a/x.png", and "/./x.png" does too.
        return basePath + path.removePrefix("/").removePrefix("./")
    }
}
