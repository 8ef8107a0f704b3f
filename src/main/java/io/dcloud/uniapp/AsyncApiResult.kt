package io.dcloud.uniapp

/**
 * The result of an asynchronous API call.
 */
interface AsyncApiResult {
    /**
     * The message every result carries, whatever the outcome.
     */
    val errMsg: String
}
