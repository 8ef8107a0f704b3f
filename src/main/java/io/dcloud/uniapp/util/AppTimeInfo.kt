/*
 * Holds four start-up timestamps, each set by its own setter, and a PageTimeInfo per page id. The
 * page map is a ConcurrentHashMap, so lookups and removals can come from different threads.
 */
package io.dcloud.uniapp.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Start-up times of one app, in ms, and the time info of its pages.
 */
class AppTimeInfo {
    private var appEngineInitStartTime = 0L
    private var appEngineInitAfterTime = 0L
    private var uniFrameWorkInitStartTime = 0L
    private var uniFrameWorkInitAfterTime = 0L
    private val pages = ConcurrentHashMap<String, PageTimeInfo>()

    fun setAppEngineInitStartTime(time: Long) {
        appEngineInitStartTime = time
    }

    fun setAppEngineInitAfterTime(time: Long) {
        appEngineInitAfterTime = time
    }

    fun setUniFrameWorkInitStartTime(time: Long) {
        uniFrameWorkInitStartTime = time
    }

    fun setUniFrameWorkInitAfterTime(time: Long) {
        uniFrameWorkInitAfterTime = time
    }

    /** Created on first use. */
    fun getPageTimeInfo(pageId: String): PageTimeInfo {
        // If two threads race, an extra PageTimeInfo may be built and discarded, but both callers
        // get the stored one.
        return pages.getOrPut(pageId) { PageTimeInfo() }
    }

    fun clearPageTimeInfo(pageId: String) {
        // The next getPageTimeInfo for this id starts a fresh record.
        pages.remove(pageId)
    }
}
