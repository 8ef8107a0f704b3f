/*
 * Tab-switch error whose own errCode field defaults to 4. Only errMsg is passed on to
 * UniErrorImpl.
 */
package io.dcloud.uniapp.framework.extapi

class SwitchTabErrorImpl(
    errMsg: String = "", errCode: Number = 4
) : UniErrorImpl(errMsg), SwitchTabError {
    override var errCode: Number = errCode
}
