package io.dcloud.uniapp.runtime

/**
 * Path of the PNG file a snapshot was written to.
 */
class TakeSnapshotSuccess(var path: String)
