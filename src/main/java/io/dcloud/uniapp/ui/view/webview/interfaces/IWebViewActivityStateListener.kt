/*
 * Web view listener for activity lifecycle events whose callbacks all default to doing nothing, so
 * an implementer overrides just the ones it needs.
 */
package io.dcloud.uniapp.ui.view.webview.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import io.dcloud.uniapp.interfaces.IActivityStateListener

interface IWebViewActivityStateListener : IActivityStateListener {
    /**
     * 给监听器用的,是否处理客户端的返回功能
     * @see Activity.onBackPressed
     */
    override fun onBackPressed(): Boolean{
        // By default the back press is reported as not handled here.
        return false
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onResume() {
    }

    override fun onStart() {
    }

    override fun onStop() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    override fun onNewIntent(intent: Intent?) {
    }
}
