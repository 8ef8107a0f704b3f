/*
 * Pairs a success callback taking a result with a failure callback taking an error.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.UniError

class ApiExecutor(var resolve: (result: AsyncApiResult) -> Unit, var reject: (error: UniError) -> Unit) {

}
