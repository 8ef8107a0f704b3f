/*
 * Manages an IDE debugging link whose server and dex loader classes are reached only by name
 * through reflection. Construction builds a bare Activity whose base context is the application,
 * then calls LocalServer.showDebugInformation. start does nothing unless APKConfig.DEBUG is set.
 * In that case it loads a dex for a non-empty app id, creates a server from an ip and port when
 * none exists yet, and starts it. stop stops the same server.
 */
package io.dcloud.uniapp.common.debug

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.uniapp.interfaces.IServer
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.DHFile
import io.dcloud.uniapp.util.ReflectionUtils
import io.dcloud.uniapp.util.UniUtil
import java.io.File
import java.lang.reflect.Field

class DebugManger(val application: Application) {
    var server: IServer? = null
    val activity: Activity

    init {
        // Setting ContextWrapper.mBase makes this unattached Activity route Context calls such as
        // externalCacheDir to the application.
        activity = Activity()
        // attach the application as the base context of the placeholder activity
        val base: Field = Class.forName("android.content.ContextWrapper")
            .getDeclaredField("mBase")
        base.isAccessible = true
        base.set(activity, application)
        showDebugInformation()
    }

    private fun ideConnection(intent: Intent) {
        // Intent extras win; if either is empty, both values are taken from a debug_info JSON file
        // in the external cache directory.
        var ip: String = intent.getStringExtra("ip") ?: ""
        var port: String = intent.getStringExtra("port") ?: ""
        if (ip == "" || port == "") {
            val filePath: String =
                activity.externalCacheDir?.getPath() + File.separator + "debug_info"
            val data: ByteArray? = DHFile.readAll(filePath)
            if (data != null) {
                val json: JSONObject = JSON.parseObject(String(data, Charsets.UTF_8))
                // A missing or non-string value becomes empty, which stops the server from being
                // created.
                ip = json.get("ip") as? String ?: ""
                port = json.get("port") as? String ?: ""
            }
        }
        if (ip != "" && port != "") {
            // Uses the LocalServer constructor taking (Activity, String, String).
            val server: Any? = ReflectionUtils.newInstance(
                "io.dcloud.debug.LocalServer",
                arrayOf(Activity::class.java, String::class.java, String::class.java),
                arrayOf(activity, ip, port)
            )
            // An object that does not implement IServer leaves server null, so start then has
            // nothing to start.
            this.server = (if (server is IServer) server else null)
        }
    }

    private fun loadDex(appId: String) {
        // A null receiver makes this a static call to DexSwap.loadDex.
        ReflectionUtils.invokeMethod(
            "io.dcloud.debug.DexSwap", "loadDex",
            null, arrayOf(Application::class.java, String::class.java), arrayOf(application, appId)
        )
    }

    private fun showDebugInformation() {
        ReflectionUtils.invokeMethod(
            "io.dcloud.debug.LocalServer", "showDebugInformation",
            null, arrayOf(Application::class.java), arrayOf(application)
        )
    }

    fun start(appId: String = "", intent: Intent = Intent()) {
        if (APKConfig.DEBUG) {
            if (!UniUtil.isEmpty(appId)) {
                loadDex(appId)
            }
            // Once a server exists, later starts reuse it and ignore the ip and port of a new
            // intent.
            if (server == null) {
                ideConnection(intent)
            }
            server?.start()
        }
    }

    fun stop() {
        if (APKConfig.DEBUG) {
            server?.stop()
        }
    }
}
