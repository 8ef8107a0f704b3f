/*
 * Subtype of AsyncApiResult that adds no members of its own.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult

interface AsyncApiSuccessResult : AsyncApiResult {

}
