/*
 * Abstract UniError that makes each subclass supply its own errCode.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

abstract class LoadFontFaceError : UniError() {
    abstract override var errCode: Number;
}
