package io.dcloud.uniapp.appframe.activity

import android.content.Intent
import android.os.Bundle

import io.dcloud.uniapp.UniAppActivity
import io.dcloud.uniapp.appframe.UniAppEngineHost
import io.dcloud.uniapp.common.privacy.AndroidPrivacyResponse
import io.dcloud.uniapp.common.privacy.PrivacyManager
import io.dcloud.uniapp.runtime.IApp

/**
 * The launcher. Shows the privacy dialog first when the app's androidPrivacy.json asks for it,
 * then loads the app through a UniAppEngineHost and forwards its own lifecycle to that host.
 */
open class AppLaunchActivity : UniAppActivity() {
    /**
     * The fixed appid this launcher loads; startApp requires it to be non-null.
     */
    val appid: String? = "__UNI__05186D0"
    private var secondDialogShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrivacyManager.init(this)
        PrivacyManager.showPrivacyDialog(this, object : PrivacyManager.IShowPrivacyListener {
            // Every accepting outcome starts the app; only a refusal takes another path.
            override fun onNoNeedShow(prompt: String?) = startApp()

            override fun onSure() = startApp()

            override fun onVisitor(response: AndroidPrivacyResponse) = startApp()

            // A refusal of the first dialog shows the second one; refusing that ends the launch.
            override fun onCancel(response: AndroidPrivacyResponse) {
                if (secondDialogShown) {
                    finish()
                } else {
                    secondDialogShown = true
                    // This listener is passed again, so the answers from the second dialog come
                    // back to onCancel.
                    PrivacyManager.showPrivacyDialog(this@AppLaunchActivity, this, true, false)
                }
            }
        }, false, false)
    }

    private fun startApp() {
        // The host is set before initApp, so lifecycle callbacks during loading already reach it.
        val host = UniAppEngineHost(application)
        this.host = host
        host.initApp(this, appid!!)
    }

    /** Called once the app is built, before its main entry runs. */
    open fun onLoadAppReady(app: IApp) {
    }

    override fun onResume() {
        super.onResume()
        // Made top on resume, so a page opened from here starts from this activity.
        host?.getActivityManager()?.setTopActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the launch activity closes the app.
        host?.onAppClosed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        host?.onNewIntent(intent, this)
    }

    override fun onBackPressed() {
        // The default back handling, which finishes the activity, runs only when the host does not
        // consume the press.
        if (host?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }
}
