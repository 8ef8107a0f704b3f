package io.dcloud.uniapp.util

/**
 * Layout (batch) and render counts and times of one page; times in ms.
 */
class PageTimeInfo {
    /**
     * All values start at zero and are only ever set from outside this class.
     */
    var pageBatchTime: Long = 0
    var pageBatchCount: Int = 0
    var firstLayoutStartTime: Long = 0
    var firstPageBatchTime: Long = 0
    var pageRenderTime: Long = 0
    var pageRenderCount: Int = 0
    var firstRenderStartTime: Long = 0
    var firstPageRenderTime: Long = 0
    var startRenderTime: Long = 0
}
