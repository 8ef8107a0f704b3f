package io.dcloud.uniapp.interfaces

/**
 * Told whether a layout batch ran (complete) or was skipped (cancel).
 */
interface IBatchCallBack {
    /**
     * Exactly one of complete or cancel is expected per batch.
     */
    fun complete()

    fun cancel()
}
