/*
 * Holds a validator function; validate hands options to it and returns whatever error, possibly
 * null, it gives back.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

class ApiProtocol<T>(var validator: ((options: T) -> UniError?)) {
    fun validate(options: T): UniError? {
        return validator.invoke(options);
    }
}
