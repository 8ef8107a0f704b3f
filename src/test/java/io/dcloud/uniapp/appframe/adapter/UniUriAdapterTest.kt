/*
 * Checks how UniUriAdapter rewrites image URIs. With the running page's URL as the bundle,
 * root-relative and dot-relative paths both resolve under the app's www assets. Absolute http URLs
 * pass through unchanged. With a null bundle, a relative path comes back as given.
 */
package io.dcloud.uniapp.appframe.adapter

import android.net.Uri
import io.dcloud.uniapp.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UniUriAdapterTest {
    @Test
    fun relativePathsResolveIntoTheRunningAppsAssets() {
        val page = AppHost().launch().page.pageUrl
        fun rewrite(bundle: String?, src: String) = UniUriAdapter().rewrite(bundle, UriAdapter.IMAGE, Uri.parse(src)).toString()
        assertEquals("asset:///apps/__UNI__05186D0/www/static/a.png", rewrite(page, "/static/a.png"))
        assertEquals("asset:///apps/__UNI__05186D0/www/static/a.png", rewrite(page, "./static/a.png"))
        assertEquals("https://x.cn/a.png", rewrite(page, "https://x.cn/a.png"))
        assertEquals("static/a.png", rewrite(null, "static/a.png"))
    }
}
