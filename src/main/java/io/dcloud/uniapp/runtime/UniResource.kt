package io.dcloud.uniapp.runtime

/**
 * Prefix of file URLs for bundled assets.
 */
object UniResource {
    /**
     * Prefix of paths inside the APK assets.
     */
    const val ASSET_PATH = "file:///android_asset/"
}
