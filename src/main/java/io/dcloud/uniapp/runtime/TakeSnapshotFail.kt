/*
 * Carries the error message handed to a failed snapshot's fail callback.
 */
package io.dcloud.uniapp.runtime

class TakeSnapshotFail(var errMsg: String)
