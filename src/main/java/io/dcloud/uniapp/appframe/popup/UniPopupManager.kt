/*
 * Creates popup pages, keeps them by id and closes them on destroy. Each create builds the
 * UniPopup on the main thread and stores it under its id. A caller on a worker thread blocks until
 * the popup exists. Closing a popup calls removePopupCache, which drops it from the map.
 */
package io.dcloud.uniapp.appframe.popup

import android.os.Looper
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.runtime.IApp
import io.dcloud.uniapp.runtime.IPopup
import io.dcloud.uniapp.runtime.IPopupManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class UniPopupManager(var app: IApp) : IPopupManager {

    /**
     * popupId 与 popup 的缓存
     */
    private val popupsCache: MutableMap<String, IPopup> = mutableMapOf()

    /**
     * 默认 id
     */
    private var defId = 1001

    /**
     * 创建一个 popup 页面，不需要传入 popupId
     */
    @Throws(InterruptedException::class)
    override fun createPopup(options: Map<String, Any?>?): IPopup {
        // Post-increment gives popup_1001, then popup_1002 and so on; an id passed in by hand that
        // matches one of these replaces the cached entry.
        return createPopup("popup_${defId++}", options)
    }

    /**
     * 创建一个 popup 页面，不需要传入 pageId 或者 style
     */
    @Throws(InterruptedException::class)
    override fun createPopup(): IPopup {
        return createPopup(null)
    }

    /**
     * 创建一个 popup 页面
     */
    @Throws(InterruptedException::class)
    override fun createPopup(popupId: String, options: Map<String, Any?>?): IPopup {
        val popupStyle = mutableMapOf<String, Any?>(
            "navigationStyle" to "custom",
        )
        options?.let { popupStyle.putAll(it) }
        val config = app.appConfig
        // && binds before ||, so the popup is built directly on the UI thread in single-thread
        // mode, or whenever the caller is on the main looper.
        val uniPopup = if (config.singleThread && UniSDKEngine.queueManager.isOnUIThread() || Looper.myLooper() == Looper.getMainLooper()) {
            UniPopup(app, popupId, popupStyle)
        } else {
            // Otherwise the calling thread waits while Main builds the popup.
            runBlocking {
                CoroutineScope(Dispatchers.Main).async {
                    UniPopup(app, popupId, popupStyle)
                }.await()
            }
        }
        popupsCache[popupId] = uniPopup
        return uniPopup
    }

    /**
     * 选择所有的 popup 页面
     */
    override fun getAllPopups(): List<IPopup> {
        val popupList = mutableListOf<IPopup>()
        // Returns a new list in the map's insertion order; changing it does not change the cache.
        popupsCache.forEach {
            popupList.add(it.value)
        }
        return popupList
    }

    /**
     * 根据 id 寻找 popup
     */
    override fun findPopupById(popupId: String): IPopup? {
        return popupsCache[popupId]
    }

    override fun removePopupCache(popupId: String) {
        popupsCache.remove(popupId)
    }

    /**
     * 销毁 UniPopupManager 的资源
     */
    override fun destroy() {
        // Over a copy: close removes the entry from this same map.
        popupsCache.toMap().forEach {
            // Already destroyed popups are skipped; the rest are closed with null options, so each
            // one uses its show animation settings.
            if (!it.value.isDestroy) {
                it.value.close(null)
            }
        }
        popupsCache.clear()
    }
}
