package io.dcloud.uniapp.runtime

/**
 * Callbacks of INode.takeSnapshot; complete receives either result.
 */
class TakeSnapshotOptions(
    var success: ((TakeSnapshotSuccess) -> Unit)? = null,
    var fail: ((TakeSnapshotFail) -> Unit)? = null,
    var complete: ((Any) -> Unit)? = null
)
